/*
 * Process-wide singletons: a threading scope and a network client, each created on first access
 * and then shared.
 */
package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.network.NetworkClient
import com.amazon.mediatailorsdk.threading.ThreadingScope
import com.amazon.mediatailorsdk.threading.ThreadingScopeImp

/**
 * @suppress
 */
val threading : ThreadingScope by lazy { ThreadingScopeImp() }
val network: NetworkClient  by lazy { NetworkClient() }
