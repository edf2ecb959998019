package app.mdm.mobile.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.mdm.mobile.R
import app.mdm.mobile.core.ProLicenseManager
import app.mdm.mobile.core.ProTrialManager
import app.mdm.mobile.core.RemoteConfig
import app.mdm.mobile.databinding.DialogTextBinding
import app.mdm.mobile.databinding.SheetProUpgradeBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Pro offer: the price from RemoteConfig, the upgrade page, a trial for a rewarded ad, and a licence
 * key the licence server must grant. [onClosed] runs once the sheet is gone, so callers can redraw.
 */
class ProUpgradeSheet : BottomSheetDialogFragment() {

    private var _views: SheetProUpgradeBinding? = null
    private val views get() = _views!!
    private var onClosed: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _views = SheetProUpgradeBinding.inflate(inflater, container, false)
        return views.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        views.proPriceText.text = RemoteConfig.getProPriceDisplay(context)
        views.btnUpgradePro.setOnClickListener {
            // No app for the link (or no link at all) leaves the sheet as it is.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfig.getProUpgradeUrl(context)))) }
        }
        views.btnTrialAd.setOnClickListener {
            val granted = getString(R.string.pro_trial_granted)
            ProTrialManager.showRewardedAdForTrial(requireActivity(),
                onRewarded = { say(granted); dismissAllowingStateLoss() },
                onError = { say(it) })
        }
        views.btnActivateKey.setOnClickListener { askKey() }
        views.btnMaybeLater.setOnClickListener { dismiss() }
        views.btnClosePro.setOnClickListener { dismiss() }
    }

    private fun askKey() {
        val named = DialogTextBinding.inflate(layoutInflater)
        named.layout.hint = getString(R.string.layout_pro_key)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.layout_pro_key)
            .setView(named.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val key = named.field.text?.toString()?.trim().orEmpty()
                val app = requireContext().applicationContext
                lifecycleScope.launch {
                    val refusal = withContext(Dispatchers.IO) { ProLicenseManager.activate(app, key) }
                    if (refusal != null) return@launch say(refusal)
                    say(getString(R.string.licence_granted))
                    dismissAllowingStateLoss()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun say(text: String) {
        context?.let { Toast.makeText(it, text, Toast.LENGTH_LONG).show() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _views = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onClosed?.invoke()
        onClosed = null
    }

    companion object {
        const val TAG = "ProUpgradeSheet"
        fun show(manager: FragmentManager, onClosed: (() -> Unit)? = null) {
            // Showing after state is saved throws, and repeated taps must not stack a second sheet.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            ProUpgradeSheet().also { it.onClosed = onClosed }.show(manager, TAG)
        }
    }
}
