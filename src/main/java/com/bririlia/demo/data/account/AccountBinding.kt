package com.bririlia.demo.data.account

/** The identity provider plus the owner key it vouched for. */
class AccountBinding(
    val provider: AccountIdentityProvider,
    val ownerKey: String,
)
