package com.pelrizo.support.ad.base.event

import java.util.Locale

/**
 * Prices of slots. A slot's price ("or") is its eCPM in fen, as decimal text; text that is not a number
 * counts as 0.
 */
object PriceUtil {
    @JvmStatic
    fun parsePrice(or: String?): Double = or?.trim()?.toDoubleOrNull() ?: 0.0

    @JvmStatic
    fun parseOr(or: String?): Double = parsePrice(or)

    @JvmStatic
    fun parseOrPrice(or: String?): Double = parsePrice(or)

    @JvmStatic
    fun toPrice(or: String?): Double = parsePrice(or)

    @JvmStatic
    fun priceValue(or: String?): Double = parsePrice(or)

    /**
     * Truncates toward zero, so "99.9" gives 99.
     */
    @JvmStatic
    fun priceRank(or: String?): Int = parsePrice(or).toInt()

    @JvmStatic
    fun price(ecpm: Any?): Double = parsePrice(ecpm?.toString())

    /**
     * The whole-fen price that the SDKs take.
     */
    @JvmStatic
    fun calcPrice(or: String?): Int = parsePrice(or).toInt()

    @JvmStatic
    fun toEcpm(or: String?): Int = calcPrice(or)

    @JvmStatic
    fun formatPrice(ecpm: Int): String = ecpm.toString()

    /**
     * A bid ratio as the two-decimal text that bid requests carry.
     */
    @JvmStatic
    fun bidRatio(ratio: Float): String = String.format(Locale.US, "%.2f", ratio)

    @JvmStatic
    fun isInRange(price: String, min: String?, max: String?): Boolean {
        val value = parsePrice(price)
        // A null or blank min counts as 0, and a blank max sets no upper bound. E.g. "50" with min
        // "10" and max "" is in range.
        return value >= parsePrice(min) && (max.isNullOrBlank() || value <= parsePrice(max))
    }
}
