package com.amazon.mediatailorsdk

/**
 * Helper to create session ui event manager
 */
internal fun createSessionUiEventManager() = SessionUiEventManager()
