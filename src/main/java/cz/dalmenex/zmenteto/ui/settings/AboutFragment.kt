/*
 * Shows the about screen. Tapping the mail entry opens an email app through a mailto intent, and
 * the version label is set to fixed text.
 */
package cz.dalmenex.zmenteto.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.ui.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class AboutFragment : BaseFragment() {

    override val layoutId = R.layout.fragment_about
    val viewModel by sharedViewModel<SettingsViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.infoMail).setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:info@mail.example")
            }
            val packageManager = context?.packageManager
            // resolveActivity returns null when no app handles mailto, so the check stops
            // startActivity from throwing; a null context also makes the tap do nothing.
            if (packageManager != null && intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }
        view.findViewById<TextView>(R.id.version).text = "3.4.18"
    }
}
