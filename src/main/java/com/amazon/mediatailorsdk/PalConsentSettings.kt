/*
 * Consent flags for PAL, set through a chained Builder and frozen into read-only properties when
 * build is called.
 */
package com.amazon.mediatailorsdk

/**
 * The private constructor copies the builder's values once, so later builder changes do not affect
 * a built instance.
 */
class PalConsentSettings private constructor(builder: Builder) {

	/** Whether to allow PAL to use storage */
	val allowStorage: Boolean = builder.allowStorage

	/** Whether to indicate direct for child or unknown age */
	val directedForChildOrUnknownAge: Boolean = builder.directedForChildOrUnknownAge

	/**
	* PalConsentSettings Builder
	*/
	class Builder {

		/** Whether to allow PAL to use storage. [Optional] */
		var allowStorage: Boolean = false
			/**
			 * Both flags default to false and change only through the chained setter methods.
			 */
			private set
		
		/** Whether to indicate direct for child or unknown age. [Optional] */
		var directedForChildOrUnknownAge: Boolean = false
			private set

		/**
		* Set allowStorage
		*/
		fun allowStorage(value: Boolean) = apply { this.allowStorage = value }

		/**
		* Set directedForChildOrUnknownAge 
		*/
		fun directedForChildOrUnknownAge(value: Boolean) = apply { this.directedForChildOrUnknownAge = value }

		/**
		* Build method that returns the [PalConsentSettings] object
		*/
		fun build() = PalConsentSettings(this)
	}
}
