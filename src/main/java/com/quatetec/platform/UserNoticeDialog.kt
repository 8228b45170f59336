/*
 * Shows a full-screen notice dialog that cannot be cancelled, which the user must either agree to
 * or leave. The agreement and privacy URLs come from the app's manifest meta-data in onCreate.
 * onCreateView turns the two link phrases in the notice text into blue underlined links that open
 * CtaActivity with those URLs. Agreeing sets AppInfo.isAgreed, posts the USER_AGREEMENT_AGREE
 * fragment result to the parent fragment manager and dismisses the dialog, while cancelling
 * finishes the host activity. onCreateDialog makes the window edge-to-edge, hides the system bars
 * and turns off dimming.
 */
package com.quatetec.platform

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
import android.widget.TextView

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import app.host.AppInfo

class UserNoticeDialog : DialogFragment() {


    /**
     * Both fields stay at their initial values unless onCreate finds them in meta-data; the link
     * spans read them only when tapped.
     */
    private var accountAgreementUrl = ""
    private var privacyAgreementUrl = ""

    companion object {
        fun show(act: FragmentActivity) {
            // The tag lookup means a call made while a copy is already added does nothing.
            if (act.supportFragmentManager.findFragmentByTag("UserNoticeDialog") == null) {
                UserNoticeDialog().show(act.supportFragmentManager, "UserNoticeDialog")
            }
        }
    }

    private fun onCancelClick(view: View) {
        // Declining closes the whole host activity and posts no fragment result.
        activity?.finish()
    }

    private fun onAgreeClick(view: View) {
        // AppInfo.isAgreed = true runs only when an activity is attached. The preferences object
        // itself is not used.
        activity?.applicationContext?.getSharedPreferences(
            "CapWebViewSettings",
            Context.MODE_PRIVATE
        )?.also {
            AppInfo.isAgreed = true
        }

        // Listeners that the parent fragment manager holds for this key receive it; the bundle
        // carries no data.
        parentFragmentManager.setFragmentResult("USER_AGREEMENT_AGREE", Bundle.EMPTY)
        dismiss()
    }


    private fun applyCutoutMode(w: Window) {
        // API 32 and above asks for ALWAYS and falls back to SHORT_EDGES if setting it throws. API
        // 28 to 31 gets SHORT_EDGES, and older versions have no cutout attribute, so they are left
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            try {
                w.attributes.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } catch (ignored: Exception) {
                LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES.let {
                    w.attributes.layoutInDisplayCutoutMode = it
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES.let {
                w.attributes.layoutInDisplayCutoutMode = it
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Together with dialog.setCancelable(false) in onCreateDialog, neither the back button nor
        // a tap outside can dismiss the dialog.
        isCancelable = false


        activity?.packageManager?.getApplicationInfo(
            requireActivity().packageName,
            PackageManager.GET_META_DATA
        )
            ?.metaData?.also {
                it.getString("accountAgreementUrl")?.also { url ->
                    accountAgreementUrl = url
                    // The privacy URL is read only inside the account branch, so if
                    // accountAgreementUrl is missing from meta-data, both fields keep their
                    // initial values.
                    it.getString("privacyAgreementUrl")?.also { privacyUrl ->
                        privacyAgreementUrl = privacyUrl
                    }
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_user_notice, container, false)
        view.findViewById<View>(R.id.cancelButton).setOnClickListener {
            onCancelClick(it)
        }

        view.findViewById<View>(R.id.actionButton).setOnClickListener {
            onAgreeClick(it)
        }
        val contentView = view.findViewById<TextView>(R.id.contentTextView)

        val content =
            SpannableString(resources.getString(R.string.user_notice_content))


        val accountAgreementText = resources.getString(R.string.user_agreement_link)
        val privacyAgreementText = resources.getString(R.string.privacy_policy_link)

        // indexOf finds only the first occurrence, and both phrases must appear in
        // user_notice_content. For example, in "See User Agreement" with the phrase "User
        // Agreement", the start is 4 and the end is 4 + 14 = 18.
        val startAccountIndex = content.toString().indexOf(accountAgreementText)
        val endAccountIndex = startAccountIndex + accountAgreementText.length
        val startPrivacyIndex = content.toString().indexOf(privacyAgreementText)
        val endPrivacyIndex = startPrivacyIndex + privacyAgreementText.length


        // Each span reads its URL field at click time and passes it to CtaActivity as the url
        // extra, with isFromApp set to true.
        val accountAgreementUrlSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // 在这里处理链接被点击时的事件
                val intent = Intent(activity, CtaActivity::class.java)
                intent.putExtra("url", accountAgreementUrl)
                intent.putExtra("isFromApp", true)
                startActivity(intent)
            }
        }
        val privacyPolicyUrlSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // 在这里处理链接被点击时的事件
                val intent = Intent(activity, CtaActivity::class.java)
                intent.putExtra("url", privacyAgreementUrl)
                intent.putExtra("isFromApp", true)
                startActivity(intent)
            }
        }

        // The clickable, underline and blue color spans all share the same two ranges;
        // EXCLUSIVE_EXCLUSIVE keeps each span to exactly its phrase.
        content.setSpan(
            accountAgreementUrlSpan,
            startAccountIndex,
            endAccountIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        content.setSpan(
            privacyPolicyUrlSpan,
            startPrivacyIndex,
            endPrivacyIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        content.setSpan(
            UnderlineSpan(),
            startAccountIndex,
            endAccountIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        content.setSpan(
            UnderlineSpan(),
            startPrivacyIndex,
            endPrivacyIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )


        content.setSpan(
            ForegroundColorSpan(Color.BLUE),
            startAccountIndex,
            endAccountIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        content.setSpan(
            ForegroundColorSpan(Color.BLUE),
            startPrivacyIndex,
            endPrivacyIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        contentView.text = content
        // LinkMovementMethod is what routes taps on the text to the ClickableSpans.
        contentView.movementMethod = LinkMovementMethod.getInstance()
        return view
    }

    /**
     * super.onCreateDialog builds its dialog with this full-screen style.
     */
    override fun getTheme(): Int = R.style.MyFullScreenDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.let { window ->
            this.applyCutoutMode(window)
            // The window draws behind the system bars, which are then hidden; a swipe brings them
            // back only for a short time.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowCompat.getInsetsController(window, window.decorView).also { insetsController ->
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
                insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
            }
        }
        // A dim amount of zero leaves whatever is behind the window undarkened.
        dialog.window?.setDimAmount(0.0f);
        dialog.setCancelable(false);
        return dialog
    }


}
