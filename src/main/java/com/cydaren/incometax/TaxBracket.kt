/*
 * An income band with a lower bound, an upper bound and a percentage rate, plus text for showing a
 * table of bands. getRateDetails walks an ordered list of bands and shows the first as tax-exempt,
 * the last as open-ended, and each band between them with its full range.
 */
package com.cydaren.incometax

import java.util.Locale

class TaxBracket(var min: Double, var max: Double, var rate: Double) {

    /**
     * Locale.ENGLISH fixes the separators, so %,.0f prints 150000.0 as "150,000" on any device
     * locale.
     */
    val description: String
        get() = String.format(Locale.ENGLISH, "เงินได้ %,.0f - %,.0f อัตราภาษี %.0f%%", min, max, rate)

    override fun toString(): String =
            String.format(Locale.ENGLISH, "%.0f - %.0f @%.0f%%", min, max, rate)

    companion object {
        private const val baseBracketDesc = "เงินได้ 0" + " - %,.0f ยกเว้นภาษี\n"
        private const val maxBracketDesc = "เงินได้ %,.0f ขึ้นไป อัตราภาษี %.0f%%"

        // The exempt range ends one below the band's min, so min 150001 is shown as an upper bound
        // of 150,000.
        fun getBaseRateDescription(baseBracket: TaxBracket): String =
            String.format(Locale.ENGLISH, baseBracketDesc, baseBracket.min - 1)

        fun getMaxRateDescription(maxBracket: TaxBracket): String =
            String.format(Locale.ENGLISH, maxBracketDesc, maxBracket.min, maxBracket.rate)


        @JvmStatic
        fun getRateDetails(brackets: List<TaxBracket>): String {
            var rateDesc = ""
            for (i in 0 until brackets.size) {
                val taxBracket = brackets.get(i)
                // Index 0 is matched first, so a one-band list produces only the base line. An
                // empty list returns "", and trim() drops the trailing newline when no max line
                // follows.
                when(i) {
                    0 -> rateDesc = getBaseRateDescription(taxBracket) // Base
                    brackets.size - 1 -> rateDesc += getMaxRateDescription(taxBracket) // Max
                    else -> rateDesc += taxBracket.description + "\n" // Else
                }
            }
            return rateDesc.trim()
        }
    }


}
