/*
 * Builds and shows a bottom sheet of feedback, support and social buttons whose targets come from
 * RemoteConfig. Each optional button is shown and wired only when its RemoteConfig flag is on, and
 * hidden otherwise. Every click dismisses the sheet after acting. Link buttons open their URL with
 * an ACTION_VIEW intent, and some fall back to copying the URL to the clipboard with a toast. The
 * support button opens a second dialog offering a payment URI or a donation link.
 */
package app.mdm.mobile.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.mdm.mobile.R
import app.mdm.mobile.core.RemoteConfig
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object ShowLoveBottomSheet {
    fun show(activity: AppCompatActivity) {
        val context = activity
        val bottomSheetDialog = BottomSheetDialog(context)
        // Inflated without a parent; setContentView then attaches it to the dialog.
        val sheetView = LayoutInflater.from(context).inflate(R.layout.sheet_show_love, null)
        bottomSheetDialog.setContentView(sheetView)

        val btnClose = sheetView.findViewById<View>(R.id.btn_close_love)
        val btnFeedback = sheetView.findViewById<MaterialButton>(R.id.btn_love_feedback)
        val btnSupportDev = sheetView.findViewById<MaterialButton>(R.id.btn_love_support_dev)
        val btnWhatsapp = sheetView.findViewById<MaterialButton>(R.id.btn_love_whatsapp)
        val btnInstagram = sheetView.findViewById<MaterialButton>(R.id.btn_love_instagram)

        // Views are looked up with safe calls, so a layout lacking an id leaves that button
        // unwired instead of crashing.
        btnClose?.setOnClickListener { bottomSheetDialog.dismiss() }

        btnFeedback?.setOnClickListener {
            val url = RemoteConfig.getTelegramUrl(context)
            // Any failure to start the activity, not only a missing handler, falls back to copying
            // the URL and toasting it.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity.startActivity(intent)
            } catch (e: Exception) {
                val clip = ClipData.newPlainText("Telegram Link", url)
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "Telegram link copied: $url", Toast.LENGTH_SHORT).show()
            }
            bottomSheetDialog.dismiss()
        }

        // Visibility is set in both branches, so the layout's default never decides it.
        if (RemoteConfig.isSupportEnabled(context)) {
            btnSupportDev?.visibility = View.VISIBLE
            btnSupportDev?.setOnClickListener {
                // The chooser is a separate dialog built on the activity, so it stays open after
                // this sheet is dismissed.
                showSupportChooserDialog(activity)
                bottomSheetDialog.dismiss()
            }
        } else {
            btnSupportDev?.visibility = View.GONE
        }

        if (RemoteConfig.isWhatsappEnabled(context)) {
            btnWhatsapp?.visibility = View.VISIBLE
            btnWhatsapp?.setOnClickListener {
                val url = RemoteConfig.getWhatsappUrl(context)
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    val clip = ClipData.newPlainText("WhatsApp Link", url)
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(context, "WhatsApp link copied: $url", Toast.LENGTH_SHORT).show()
                }
                bottomSheetDialog.dismiss()
            }
        } else {
            btnWhatsapp?.visibility = View.GONE
        }

        if (RemoteConfig.isInstagramEnabled(context)) {
            btnInstagram?.visibility = View.VISIBLE
            btnInstagram?.setOnClickListener {
                val url = RemoteConfig.getInstagramUrl(context)
                // Unlike the feedback and chat links, a failure here has no clipboard fallback.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    // Ignore silently
                }
                bottomSheetDialog.dismiss()
            }
        } else {
            btnInstagram?.visibility = View.GONE
        }

        // Shown only after every listener and visibility has been set.
        bottomSheetDialog.show()
    }

    /**
     * Shows the support dialog: one button builds a payment URI from RemoteConfig values, and
     * another opens a donation link. Each dismisses the dialog after use.
     */
    private fun showSupportChooserDialog(activity: AppCompatActivity) {
        val context = activity
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_support_dev, null)
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(activity.getString(R.string.show_love_support_dev))
            .setView(dialogView)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        val btnUpi = dialogView.findViewById<MaterialButton>(R.id.btn_dialog_upi)
        val btnCoffee = dialogView.findViewById<MaterialButton>(R.id.btn_dialog_coffee)

        btnUpi?.setOnClickListener {
            val upiId = RemoteConfig.getUpiId(context)
            // The payee name is encoded so spaces or symbols survive inside the query string, and
            // cu is fixed to INR.
            val payeeName = Uri.encode(RemoteConfig.getPayeeName(context))
            val uri = Uri.parse("upi://pay?pa=$upiId&pn=$payeeName&cu=INR")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                val clip = ClipData.newPlainText("Developer Support Address", upiId)
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, activity.getString(R.string.show_love_support_copied, upiId), Toast.LENGTH_LONG).show()
            }
            dialog.dismiss()
        }

        btnCoffee?.setOnClickListener {
            val url = RemoteConfig.getBuyCoffeeUrl(context)
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity.startActivity(intent)
            } catch (e: Exception) {
                // Ignore silently
            }
            // Dismissed whether or not the link opened.
            dialog.dismiss()
        }

        dialog.show()
    }
}
