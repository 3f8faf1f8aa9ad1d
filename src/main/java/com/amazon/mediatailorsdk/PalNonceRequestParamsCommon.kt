/*
 * Read-only snapshot of the shared nonce request fields. Each field is copied from the builder at
 * construction and is null when the builder never set it. Consumers treat null as unset:
 * palRequestNonceManager skips most null fields and substitutes defaults for session id, OMID
 * partner name and version, and supported API frameworks.
 */
package com.amazon.mediatailorsdk

/**
 * The protected constructor means instances exist only through subclasses such as
 * PalNonceRequestParams, built from a PalNonceRequestParamsCommonBuilder.
 */
open class PalNonceRequestParamsCommon protected constructor(builder: PalNonceRequestParamsCommonBuilder) {

	/** Whether the ad will autoplay */
	val adWillAutoPlay: Boolean? = builder.adWillAutoPlay

	/** Whether the ad will play muted */
	val adWillPlayMuted: Boolean? = builder.adWillPlayMuted
	
	/** Whether the player supports continuous playback (playlist playback) */
	val continuousPlayback: Boolean? = builder.continuousPlayback
	
	/** The URL where the video is */
	val descriptionUrl: String? = builder.descriptionUrl
	
	/** Whether icons should be supported in VAST */
	val iconsSupported: Boolean? = builder.iconsSupported
	
	/** The limit for the length of the nonce passed from the server */
	val nonceLengthLimit: Int? = builder.nonceLengthLimit
	
	/** The partner name used for Open Measurement SDK */
	val omidPartnerName: String? = builder.omidPartnerName
	
	/** The partner version used for Open Measurement SDK */
	val omidPartnerVersion: String? = builder.omidPartnerVersion
	
	/** Player type descriptor */
	val playerType: String? = builder.playerType

	/** Player version descriptor */
	val playerVersion: String? = builder.playerVersion

	/** publisher provided identifier*/
	val ppid: String? = builder.ppid

	/** The session id of the player */
	val sessionId: String? = builder.sessionId

	/** The supported API frameworks to be passed in VAST */
	val supportedApiFrameworks: Set<Int>? = builder.supportedApiFrameworks

	/** height of the video player in pixels */
	val videoHeight: Int? = builder.videoHeight

	/** width of the video player in pixels */
	val videoWidth: Int? = builder.videoWidth
}
