package com.bririlia.demo.ui.screens.account

/** Pasos del flujo de acceso verificado. */
enum class AccountStep { FORM, RESUME, VERIFY, REGISTERING, CONFIRM_FAILED, DONE }
