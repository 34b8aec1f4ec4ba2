/*
 * Reasons a checkout start fails, exposed through the controller's failure state.
 */
package com.sylavia.presentation

enum class ProCheckoutFailure { Network, AlreadyPro, MustSignIn, Server }
