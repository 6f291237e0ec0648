/*
 * Routes an incoming open-file intent through IntentResolver. A ready intent is launched at once
 * and an unusable one shows an error. One that needs a game chosen first opens a selection dialog.
 * The activity finishes on each path, in the dialog case only after the user confirms.
 */
package com.ixrorix.txdw.activities

import android.content.Intent
import android.os.Bundle
import android.widget.RadioGroup
import android.widget.Toast

import app.txd2.PickResult.PickError
import app.txd2.PickResult.PickSelectCache
import app.txd2.PickResult.PickSuccess

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import com.ixrorix.txdw.R.id as Ids
import com.ixrorix.txdw.R.layout as Layouts
import com.ixrorix.txdw.R.string as StringRes

import texture2.IntentResolver
import texture2.Logger

class FileOpenActivity : BaseActivity() {

    private val fileResolver = IntentResolver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(Layouts.activity_file_open)

        try {
            // Each resolver outcome decides whether this activity launches, asks or closes.
            when (val result = fileResolver.resolve(intent)) {
                is PickSuccess -> {
                    startActivity(result.data)
                    finish()
                }
                is PickSelectCache -> {
                    showOpenDialog(result.data)
                }
                is PickError -> {
                    Toast.makeText(this, StringRes.file_open_error, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        } catch (exc: Exception) {
            // Failures from resolving or launching are only logged; the activity closes without
            // telling the user.
            Logger.logException(exc)
            finish()
        }
    }

    private fun showOpenDialog(intent: Intent) {
        val view = layoutInflater.inflate(Layouts.dialog_game_select, null)
        // Defaults to "SA", so pressing OK without touching the radio group still sends a mode.
        var mode = "SA"

        view.findViewById<RadioGroup>(Ids.game_radio_group)
            .setOnCheckedChangeListener { _, checkedId ->
                mode = when (checkedId) {
                    Ids.radio_vc -> "VC"
                    Ids.radio_sa -> "SA"
                    else -> mode
                }
            }

        val builder = MaterialAlertDialogBuilder(this)
        builder.setView(view)
            .setTitle(StringRes.game_select_title)
            .setCancelable(false)
            .setPositiveButton(StringRes.game_select_ok) { dialog, _ ->
                dialog.dismiss()

                // The chosen mode travels to the target activity under the "game" extra.
                intent.putExtra("game", mode)
                startActivity(intent)
                finish()
            }
        val dialog = builder.create()
        dialog.show()
    }
}
