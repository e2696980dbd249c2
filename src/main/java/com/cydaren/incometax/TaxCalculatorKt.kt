@file:JvmName("TaxCalculatorKt")

package com.cydaren.incometax

const val ITEM_TYPE_INCOME = 0
const val ITEM_TYPE_DEDUCT = 1
const val ITEM_TYPE_RESULT = 2

const val ID_CHILDREN = "D104"

/**
 * Returns a new list holding a new MoneyParam(item) built from each entry.
 */
fun List<MoneyParam>.clone(): MutableList<MoneyParam> {
    val newList = mutableListOf<MoneyParam>()
    for (item in this) {
        newList.add(MoneyParam(item))
    }
    return newList
}

/**
 * Returns the first entry with a matching id, or null if none matches.
 */
fun List<MoneyParam>.find(id: String): MoneyParam? {
    for (item in this) {
        if (item.id == id) return item
    }
    return null
}
