package com.sylavia.presentation

/** Failure reasons for QR login. */
enum class QRLoginFailure {
    Network,
    NotZoltCode,
    MustSignIn,
    SessionUnavailable,
    AlreadySignedIn,
    InvalidCode,
    Server,
}
