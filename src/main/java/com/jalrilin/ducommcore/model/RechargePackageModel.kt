/*
 * Immutable value holder for one recharge package, priced by the Int packageAmount.
 */
package com.jalrilin.ducommcore.model

data class RechargePackageModel(
    val packId: Int,
    val packageName: String,
    val packageMins: Int,
    val packageDuration: String,
    val packageRate: String,
    val packageAmount: Int,
    val tId: Int
)
