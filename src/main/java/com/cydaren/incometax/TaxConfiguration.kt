/*
 * Loads the tax rules for each year from XML and keeps them in process-wide collections on the
 * companion object. The XML comes from the remote config string "tax_configuration" when it is
 * non-blank, and from the bundled tax_configuration XML resource otherwise. loadConfigurations
 * first refreshes the item-ad map through loadItemAds, then walks the XML with a pull parser. For
 * each "tax" element it gathers brackets, deductions and credits, and stores a TaxConfiguration
 * keyed by year when that element closes. getDefault, configurations, taxRates and
 * taxRateDescriptions only hold data after a load has run.
 */
package com.cydaren.incometax

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.cydaren.ads.AdsConfig
import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Holds one year's brackets, deductions and credits; incomes defaults to four fixed entries with
 * ids I001 to I004, and only I001 carries a description.
 */
class TaxConfiguration(val year: String, val rateDescription: String, val taxBrackets: List<TaxBracket>
                       , val deductions: List<MoneyParam>, val credits: List<MoneyParam>
                       , val incomes: List<MoneyParam> = listOf(
                            MoneyParam("I001"
                                , "เงินเดือน  / ค่าจ้าง"
                                , "เงินเดือน หรือค่าจ้างที่ได้รับตลอดทั้งปีรวมกัน")
                            , MoneyParam("I002"
                                , "โบนัส"
                                , "")
                            , MoneyParam("I003"
                                , "เงินปันผล"
                                , "")
                            , MoneyParam("I004"
                                , "รายได้อื่นๆ"
                                , "")
                            ))
{
    companion object {

        private const val TAG = "TaxCalc"
        /**
         * Takes the year of the first "tax" element read with a non-blank year and is never reset,
         * so later loads keep that same default year.
         */
        private var defaultTaxRate = ""
        /**
         * This list and _rateDescriptions get one entry per "brackets" element; each load starts
         * them anew.
         */
        private val _taxRates = arrayListOf<String>()
        val taxRates: List<String> get() = _taxRates
        private val _rateDescriptions = arrayListOf<String>()
        val taxRateDescriptions: List<String> get() = _rateDescriptions
        /**
         * Keyed by year; a repeated year overwrites the earlier entry, and nothing here clears the
         * map between loads.
         */
        private val _configurations = hashMapOf<String, TaxConfiguration>()
        /**
         * Requires a stored configuration under defaultTaxRate; before any successful load the !!
         * throws NullPointerException.
         */
        fun getDefault(): TaxConfiguration = _configurations[defaultTaxRate]!!
        val configurations: Map<String, TaxConfiguration> get() = _configurations
        /**
         * Filled only by loadItemAds, which replaces the whole content each time.
         */
        private val _itemAds = mutableMapOf<String, String>()
        val itemAds: Map<String, String> get() = _itemAds
        fun clearItemAds() = _itemAds.clear()

        @SuppressLint("LogNotTimber")
        fun loadConfigurations(context: Context) {

            try {
                loadItemAds(context)

                // A blank value sends parsing to the bundled resource instead.
                val taxConfiguration =
                    Firebase.remoteConfig.getString("tax_configuration")

                Log.d(TAG, taxConfiguration)

                // Both branches below assign the parser before the loop reads it.
                lateinit var xpp: XmlPullParser

                if (taxConfiguration.isNotBlank()) {
                    Log.d(TAG, "Load configuration from remote.")
                    val factory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
                    factory.isNamespaceAware = true
                    xpp = factory.newPullParser()
                    xpp.setInput(StringReader(taxConfiguration))
                } else {
                    Log.d(TAG, "Load configuration from in-app xml.")
                    // Loads xml from app.
                    xpp = context.resources.getXml(R.xml.tax_configuration)
                }

                // Retrieves configuration.
                _taxRates.clear()
                _rateDescriptions.clear()

                // Remembers the last opened section (brackets, deductions or credits) so a
                // following "item" lands in the right list; end tags do not reset it.
                var nodeName = ""
                var year = ""

                // These lists are replaced, not cleared, at each "tax" start, so every stored
                // TaxConfiguration keeps its own lists.
                var brackets = arrayListOf<TaxBracket>()
                var deductions = arrayListOf<MoneyParam>()
                var credits = arrayListOf<MoneyParam>()

                // The parser starts at START_DOCUMENT; each pass handles the current event and
                // then advances with next() at the bottom.
                while (xpp.eventType != XmlPullParser.END_DOCUMENT) {
                    when {
                        xpp.eventType == XmlPullParser.START_TAG -> {
                            when (xpp.name) {
                                "tax" -> {
                                    year = getAttribute(xpp, "year")
                                    brackets = arrayListOf()
                                    deductions = arrayListOf()
                                    credits = arrayListOf()

                                    if (defaultTaxRate.isBlank())
                                        defaultTaxRate = year
                                }
                                "brackets" -> {
                                    nodeName = "brackets"
                                    // One entry is added per "brackets" element across every tax
                                    // element. With two tax elements each holding one brackets
                                    // element, taxRates has two names; taxRates and
                                    // taxRateDescriptions only line up with years when each year
                                    // has exactly one brackets element.
                                    _taxRates.add(getAttribute(xpp, "name"))
                                    _rateDescriptions.add(getAttribute(xpp, "description"))
                                }
                                "deductions" -> nodeName = "deductions"
                                "credits" -> nodeName = "credits"
                                "item" -> {
                                    // Bracket items read min, max and rate; the min value passed
                                    // is Double.MIN_VALUE, the smallest positive double (about
                                    // 4.9e-324), not a negative bound.
                                    when (nodeName) {
                                        "brackets" -> brackets.add(
                                            TaxBracket(
                                                min = getAttribute(xpp, "min", Double.MIN_VALUE)
                                                , max = getAttribute(xpp, "max", Double.MAX_VALUE)
                                                , rate = getAttribute(xpp, "rate", 0.0)
                                            )
                                        )
                                        else -> {
                                            // All nine attributes are read for any non-bracket
                                            // item, but the when below keeps it only under
                                            // deductions or credits; otherwise it is dropped.
                                            val id = getAttribute(xpp, "id")
                                            val title = getAttribute(xpp, "title")
                                            val description = getAttribute(xpp, "description")
                                            val flags = getAttribute(xpp, "flag", 0)
                                            val min = getAttribute(xpp, "minimum", Double.MIN_VALUE)
                                            val max = getAttribute(xpp, "maximum", Double.MAX_VALUE)
                                            val percentage = getAttribute(xpp, "rate", 0.0)
                                            val inputFlag = getAttribute(xpp, "input",0)
                                            val defaultValue = getAttribute(xpp, "default", 0.0)

                                            // MoneyParam takes defaultValue before percentage, the
                                            // reverse of the read order above.
                                            when (nodeName) {
                                                "deductions" -> deductions.add(
                                                    MoneyParam(
                                                        id,
                                                        title,
                                                        description,
                                                        flags,
                                                        min,
                                                        max,
                                                        defaultValue,
                                                        percentage,
                                                        inputFlag
                                                    )
                                                )
                                                "credits" -> credits.add(
                                                    MoneyParam(
                                                        id,
                                                        title,
                                                        description,
                                                        flags,
                                                        min,
                                                        max,
                                                        defaultValue,
                                                        percentage,
                                                        inputFlag
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        xpp.eventType == XmlPullParser.END_TAG -> {
                            // A tax element whose year is blank is parsed but never stored.
                            if (xpp.name == "tax" && year.isNotBlank()) {
                                // Appended after all parsed deductions, so X999 is always the last
                                // deduction of each stored year.
                                deductions.add(MoneyParam("X999", "", ""))
                                // rateDescription is always stored as an empty string here, and
                                // incomes takes the constructor default.
                                val tax = TaxConfiguration(year, ""
                                    , brackets, deductions, credits)
                                _configurations[year] = tax
                            }
                        }
                    }
                    // Malformed XML surfaces from this call as XmlPullParserException.
                    xpp.next()
                }

            }
            catch (e: XmlPullParserException) {
                // Only XmlPullParserException and IOException are caught. Years stored before the
                // error stay in the map, taxRates and taxRateDescriptions keep their partial
                // entries, and any other exception type propagates to the caller.
                Log.e(TAG, e.message.toString())
                e.printStackTrace()
            }
            catch (e: IOException) {
                Log.e(TAG, e.message.toString())
                e.printStackTrace()
            }
        }

        /**
         * Tries the remote-or-resource ads config first and falls back to the raw resource when
         * its items are null. If the fallback's items are also null or empty, the map ends empty.
         */
        fun loadItemAds(context: Context) {
            _itemAds.apply {
                val items = AdsConfig.fromRemoteConfigOrResource(context).let {
                    if (it.items == null) AdsConfig.fromRawResource(context)
                    else it
                }.items

                // Clearing happens after both fetches, so the old entries stay visible until new
                // ones are ready to copy in.
                clear()
                if (!items.isNullOrEmpty()) {
                    putAll(items)
                }
            }
        }
    }
}
