package com.amazon.mediatailorsdk

/// Representation of all possible session errors
class SessionError(
    val code: Int?,
    val message: String?,
)
