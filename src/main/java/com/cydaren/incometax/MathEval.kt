package com.cydaren.incometax

/**
 * Evaluates the keypad's text: decimal numbers joined by + - × ÷ (or * /), × and ÷ before + and -,
 * left to right; the first number may carry a minus sign. Text that is not such an expression
 * throws.
 */
class MathEval {
    fun evaluate(text: String): Double {
        var pos = 0

        fun number(): Double {
            val start = pos
            if (pos == 0 && text.startsWith("-")) pos++
            while (pos < text.length && (text[pos].isDigit() || text[pos] == '.')) pos++
            return text.substring(start, pos).toDouble()
        }

        fun term(): Double {
            var value = number()
            while (pos < text.length && text[pos] in "×÷*/") {
                val op = text[pos++]
                val right = number()
                value = if (op == '×' || op == '*') value * right else value / right
            }
            return value
        }

        var value = term()
        while (pos < text.length && text[pos] in "+-") {
            val op = text[pos++]
            val right = term()
            value = if (op == '+') value + right else value - right
        }
        require(pos == text.length) { "Unexpected '${text[pos]}' in $text" }
        return value
    }
}
