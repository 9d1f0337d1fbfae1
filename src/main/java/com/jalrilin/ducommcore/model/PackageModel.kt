/*
 * Immutable value holder for one package's id, name, minutes, duration, rate texts and Int price.
 */
package com.jalrilin.ducommcore.model

data class PackageModel(
    val packageId: Int,
    val packageName: String,
    val packageMins: Int,
    val packageDuration: String,
    val packageRate: String,
    val packageRateString: String,
    val packagePrice: Int
) {

    /**
     * Quotes the String fields and leaves Int fields bare, e.g. packageName='X', packageMins=30.
     */
    override fun toString(): String {
        return "PackageModel(packageId=$packageId, packageName='$packageName', packageMins=$packageMins, " +
                "packageDuration='$packageDuration', packageRate='$packageRate', " +
                "packageRateString='$packageRateString', packagePrice=$packagePrice)"
    }
}
