package com.sylavia.presentation.i18n

/** Clés d'erreur de la gestion des appareils (chargement, révocation). */
enum class DevicesError {
    /**
     * Loading the device list and revoking a device are reported separately.
     */
    LoadFailed,
    RevokeFailed,
}
