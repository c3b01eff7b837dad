/*
 * Holds fixed recovery guidance as two lists of shortcuts. Each pairs a button label and
 * user-facing instructions with an intent action. Some also carry a web address. `apps` covers
 * getting rid of an unwanted app, and `payments` covers stopping and disputing charges. The
 * entries only point the user to system settings or web pages. Their texts tell the user Guardian
 * cannot change settings, cancel billing or read accounts.
 */
package com.valleno.mobileguardian

import android.content.Intent
import android.provider.Settings

/**
 * Only these two lists are exposed. Both are built once, when the object is first used.
 */
object RecoveryActions {
    /**
     * Ordered as an escalation: restore the launcher, uninstall, then remove administrator rights
     * if uninstall is blocked, review accessibility services, and finally safe mode through a
     * browser guide. Some texts send the user back to other entries by their exact labels, so
     * renaming a label means updating those texts too. The first entry also supplies a
     * default-apps settings action string as its `fallback`.
     */
    val apps = listOf(
        RecoveryShortcut(
            "Restore my home screen",
            "Choose your phone's original Home app on the next screen. If you are unsure which one it is, do not change it. This changes the launcher, not your saved files.\n\nThen return here and choose Find an app to uninstall. Phone manufacturers use different names.",
            Settings.ACTION_HOME_SETTINGS,
            fallback = "android.settings.MANAGE_DEFAULT_APPS_SETTINGS",
        ),
        RecoveryShortcut(
            "Find an app to uninstall",
            "Android's app list opens next, including apps that may not appear in Guardian's inventory. Select the unwanted app, then tap Uninstall and review Android's confirmation. Some system or managed apps cannot be removed.\n\nRemoving an app does not cancel a subscription. If Uninstall is blocked, return here for the administrator or recovery help.",
            Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS,
        ),
        RecoveryShortcut(
            "Uninstall is blocked: administrator access",
            "Open Security settings and look for Device admin apps (the name varies by phone). Deactivate only an unwanted app you recognize, then return to its app settings and try Uninstall. Keep legitimate work or school management intact.\n\nGuardian cannot deactivate administrators or bypass a managed-device policy.",
            Settings.ACTION_SECURITY_SETTINGS,
        ),
        RecoveryShortcut(
            "Review apps controlling the screen",
            "Accessibility settings opens next. Review downloaded or installed accessibility services. Turn off only a service you do not want or recognize; keep accessibility tools you rely on. Then review the unwanted app in Android's app list.\n\nGuardian does not enable or disable services for you.",
            Settings.ACTION_ACCESSIBILITY_SETTINGS,
        ),
        RecoveryShortcut(
            "App prevents me using the phone",
            "Open Google's recovery guide, then follow your phone manufacturer's Safe mode instructions. Safe mode temporarily disables downloaded apps. Do not reset your phone or erase data as a first step.\n\nThis button opens a browser; Guardian cannot restart the phone into Safe mode.",
            Intent.ACTION_VIEW,
            "https://support.google.com/android/answer/7665064",
        ),
    )

    /**
     * Every entry uses `ACTION_VIEW` with a web address, since these tasks happen on pages rather
     * than in device settings. The last entry points to a card issuer's official support page and
     * warns the user never to share a PIN, password or OTP.
     */
    val payments = listOf(
        RecoveryShortcut(
            "Cancel a Google Play subscription",
            "Your Google Play subscriptions open next. Check the selected Google account, choose the subscription, then Cancel subscription and finish Google's confirmation. Check other accounts if the charge is missing.\n\nMerchant-billed subscriptions must be cancelled with that merchant. Uninstalling an app does not cancel billing. Guardian cannot read your subscriptions or confirm cancellation.",
            Intent.ACTION_VIEW,
            "https://play.google.com/store/account/subscriptions",
        ),
        RecoveryShortcut(
            "Review saved Google payment methods",
            "Google Payments opens next. Open Payment methods and review where your card is saved. Remove it from accounts other people use when appropriate.\n\nRemoving a payment method does not cancel an existing subscription. Guardian never reads your card details or Google account.",
            Intent.ACTION_VIEW,
            "https://payments.google.com/",
        ),
        RecoveryShortcut(
            "Require approval for new Play purchases",
            "In Google Play: profile picture > Payments & subscriptions > Purchase verification. Choose verification for every purchase, where available, and use credentials other people cannot use. Repeat for relevant accounts/devices.\n\nThis does not stop existing renewals or purchases billed outside Google Play. This button opens Google's instructions because there is no supported shortcut directly to that setting.",
            Intent.ACTION_VIEW,
            "https://support.google.com/googleplay/answer/15711295",
        ),
        RecoveryShortcut(
            "Maya: help with an unwanted charge",
            "For a charge you did not authorize, open Maya and review the transaction and the card controls available for your card. Contact official Maya support about blocking further charges and disputing the transaction. Cancel the subscription with Google Play or the merchant too.\n\nThis button opens Maya's official support page. Guardian cannot freeze your card, see transactions, cancel billing, or promise a refund. Never share your PIN, password or OTP here.",
            Intent.ACTION_VIEW,
            "https://www.maya.ph/contact-us",
        ),
    )
}
