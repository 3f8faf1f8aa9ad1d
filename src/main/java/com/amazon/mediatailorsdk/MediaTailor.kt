/*
 * Public singleton entry point built on MediaTailorCommon. Its initPal hands the context and
 * consent settings to palInit, which builds the PAL loader that later nonce requests depend on.
 */
package com.amazon.mediatailorsdk

import android.content.Context

@Suppress("KotlinJniMissingFunction")
object MediaTailor: MediaTailorCommon() {

    /**
    * Initialize PAL. Should be called before starting the stream.
    *
    * @param context (Context) application context
    * @param consentSettings (PalConsentSettings) PAL consent settings (such as [PalConsentSettings.directedForChildOrUnknownAge])
    */
    fun initPal(
        context: Context,
        consentSettings: PalConsentSettings
    ) {
        // Each call replaces any loader created by an earlier call.
        palInit(context, consentSettings)
    }

}
