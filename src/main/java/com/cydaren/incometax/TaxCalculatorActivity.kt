/*
 * Runs a tax calculator screen behind a PIN lock, connecting the shared TaxCalculator object to
 * tabbed pages, a bottom bar and the options menu. onCreate builds the view, prepares the
 * calculator and pages, fetches remote config, and shows either the change log or a rating prompt.
 * It then starts an upgrade check whose callback either removes ads or loads them. Menu handlers
 * open, save, share and clear calculations kept under the app's files directory, and manage the
 * PIN through LockManager. Calculator state is kept across recreation as JSON under "tax_items".
 */
package com.cydaren.incometax

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.github.omadahealth.lollipin.lib.PinCompatActivity
import com.github.omadahealth.lollipin.lib.managers.AppLock
import com.github.omadahealth.lollipin.lib.managers.LockManager
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.cydaren.ads.AdNetwork
import com.cydaren.ads.AppLovinNetwork
import com.cydaren.incometax.databinding.ActivityTaxCalculatorBinding
import app.billing.BillingManager
import common.AppManager
import app.billing.ChangeLogDialog
import app.billing.DialogUtils
import common.RatingDialog
import app.billing.UpgradeManager

/**
 * Listens for tab selection to recalculate and switch pages, and for tax-rate changes to relabel
 * the bottom bar.
 */
class TaxCalculatorActivity : PinCompatActivity(), TabLayout.OnTabSelectedListener, TaxCalculator.OnTaxRateChangeListener {
    private lateinit var app: AppManager
    private lateinit var upgradeManager: UpgradeManager
    private lateinit var mTaxCalculator: TaxCalculator
    /**
     * Read here only for its TAG in remote-config logging; ad calls go to AppLovinNetwork
     * directly.
     */
    private var adNetwork: AdNetwork = AppLovinNetwork

    /**
     * Inflated on first access, which is setContentView in onCreate, so initInstance can use the
     * views afterwards.
     */
    private val binding by lazy { ActivityTaxCalculatorBinding.inflate(layoutInflater) }

    /**
     * Drops the lock timeout to 200 ms before finishing, where onResume sets 40000, so the PIN is
     * asked for again soon after leaving this way.
     */
    internal fun exitApp() {
        LockManager.getInstance().appLock.setTimeout(200)
        finish()
    }

    /**
     * Ends with a slash because callers append a bare file name to it; if building the path
     * throws, it returns an empty string, so those paths become just the file name.
     */
    private val taxDir: String
        get() {
            var d = ""
            try {
                d = "$filesDir/data/"
            } catch (e: Exception) {
            }

            return d
        }

    /**
     * The calculator is initialised and this activity set as its listener before setupBottomBar,
     * which reads the calculator's tax rate.
     */
    private fun initInstance() {
        app = AppManager.getInstance(this)

        mTaxCalculator = TaxCalculator
        mTaxCalculator.initialize(this)
        mTaxCalculator.onTaxRateChangeListener = this

        setSupportActionBar(binding.mainToolbar)

        val titles = arrayOf(
            getString(R.string.title_section1),
            getString(R.string.title_section2),
            getString(R.string.title_section3)
        )

        // The pages get the same calculator instance, so edits on any page change the shared data.
        binding.viewPager.adapter = TaxCalculationPagerAdapter(this, mTaxCalculator)

        // Tab labels are looked up by page position in the three-entry titles array.
        TabLayoutMediator(binding.tabs, binding.viewPager) { tab, position ->
            tab.text = titles[position]
        }.attach()

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Expands the app bar on every page change so the toolbar shows again after
                // scrolling.
                binding.appBar.setExpanded(true)
            }
        })

        // Adds this activity as a tab listener so onTabSelected recalculates before each switch.
        binding.tabs.addOnTabSelectedListener(this)

        setupBottomBar()
    }

    /**
     * Asks Remote Config to fetch at most once an hour; fetchAndActivate is not awaited, and any
     * exception is only logged.
     */
    private fun initRemoteSettings() {
        try {
            val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig

            val configSettings = remoteConfigSettings {
                minimumFetchIntervalInSeconds = 3600
                Log.d(adNetwork.TAG, "Min fetch interval: $minimumFetchIntervalInSeconds")
            }

            remoteConfig.setConfigSettingsAsync(configSettings)
            remoteConfig.fetchAndActivate()
        } catch (ex: Exception) {
            Log.w(TAG, "Initialize Firebase Remote Config failed.")
            ex.printStackTrace()
        }
    }

    /**
     * A false return and a thrown exception both give the same snackbar; only success puts the
     * file name in the toolbar title.
     */
    private fun openTaxCalculationFile(fileName: String) {
        try {
            if (mTaxCalculator.openFromFile(taxDir + fileName)) {
                supportActionBar?.title = fileName
            } else {
                showSnackbar(binding.rootLayout, getString(R.string.msg_open_fail))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            showSnackbar(binding.rootLayout, getString(R.string.msg_open_fail))
        }
    }

    /**
     * Turns ads off and clears the ad item map, then rebuilds the menu through
     * onCreateOptionsMenu.
     */
    private fun removeAds() {
        AppLovinNetwork.disableAds()
        TaxConfiguration.clearItemAds()

        invalidateOptionsMenu()
    }

    /**
     * The current rate's index in taxRates is preselected, so the description list is matched to
     * taxRates by position. For example, with rates [A, B, C] and B current, item 1 starts
     * checked. Tapping item 2 sets the rate to C at once, because no positive-button press is
     * needed.
     */
    private fun selectTaxRate() {
        val rates = TaxConfiguration.taxRates
        val index = rates.indexOf(mTaxCalculator.taxRate)

        MaterialDialog(this).show {
            title(R.string.menu_taxrate)
            listItemsSingleChoice(
                items = TaxConfiguration.taxRateDescriptions,
                initialSelection = index,
                waitForPositiveButton = false
            ) { _, i, _ ->
                mTaxCalculator.taxRate = TaxConfiguration.taxRates[i]
            }
        }
    }

    /**
     * After the ad network starts, each itemAds entry with a non-blank value gets a medium
     * rectangle ad.
     */
    private fun setupAdsHelper() {
        AppLovinNetwork.initialize(this, false) { _ ->
            TaxConfiguration.itemAds.forEach { (key, value) ->
                Log.d("Ads", "Load banner - $key")
                if (value.isNotBlank()) {
                    // For "I004", once the ad view is ready, if the first tab is showing and the
                    // view has no parent, the code selects the third tab and then the first. That
                    // runs onTabSelected twice and shows the first page again.
                    if (key == "I004") {
                        AppLovinNetwork.createMediumRectangleAd(this, key, value,
                            callback = { view ->
                                if (binding.tabs.selectedTabPosition == 0 && view.parent == null) {
                                    binding.tabs.selectTab(binding.tabs.getTabAt(2))
                                    binding.tabs.selectTab(binding.tabs.getTabAt(0))
                                }
                            })
                    } else {
                        AppLovinNetwork.createMediumRectangleAd(this, key, value)
                    }
                }
            }
        }
    }

    private fun setupBottomBar() {
        binding.bottomBar.apply {
            labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
            isItemHorizontalTranslationEnabled = false
        }
        // Sets the initial rate label on the bottom bar without waiting for a rate change.
        onTaxRateChanged(mTaxCalculator.taxRate)
    }

    /**
     * Shows only one of the two dialogs per launch: the change log when the version has changed,
     * otherwise the rating prompt.
     */
    private fun showChangeLogOrAskForRating() {
        val changeLog = ChangeLogDialog(this)
        if (changeLog.hasVersionChanged()) {
            changeLog.createFullChangeLogDialog().show()

        } else {
            RatingDialog.showRatingPrompt(this)
        }
    }

    private fun showSnackbar(view: View, text: String) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show()
    }

    private fun showToast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the version dialog whether or not the version has changed.
     */
    fun menuAboutClick(item: MenuItem): Boolean {

        val changeLog = ChangeLogDialog(this)
        changeLog.createNewVersionDialog().show()
        return true
    }

    fun menuCancelRemoveAdsClick(item: MenuItem?): Boolean {
        return true
    }

    /**
     * The calculator is cleared only if the user confirms.
     */
    fun menuClearClick(item: MenuItem): Boolean {
        DialogUtils.showResourceDialog(
            ctx = this,
            messageResId = R.string.msg_confirm_clear_data,
            positiveResId = R.string.btn_clear,
            negativeResId = R.string.btn_cancel
        ) {
            mTaxCalculator.clear()
        }

        return true
    }

    fun menuExitClick(item: MenuItem): Boolean {
        exitApp()
        return true
    }

    fun menuOpenClick(item: MenuItem): Boolean {
        // Lists files in taxDir; openTaxCalculationFile adds taxDir back to the chosen name.
        DialogUtils.showFileChooser(
            context = this,
            folder = taxDir,
            message = getString(R.string.dialog_open),
            positiveText = getString(R.string.btn_open),
            negativeText = getString(R.string.btn_delete),
            neutralText = getString(R.string.btn_back)
        ) { fileName ->
            openTaxCalculationFile(fileName)
        }
        return true
    }

    fun menuPasswordClearClick(item: MenuItem): Boolean {
        DialogUtils.showResourceDialog(
            ctx = this,
            messageResId = R.string.msg_confirm_clear_pass,
            positiveResId = R.string.btn_clear,
            negativeResId = R.string.btn_cancel
        ) {
            val lockManager = LockManager.getInstance()
            lockManager.appLock.setPasscode(null)

            invalidateOptionsMenu()
        }

        return true
    }

    fun menuPasswordClick(item: MenuItem): Boolean {
        val lockManager = LockManager.getInstance()
        // Changing an existing PIN needs no result. Enabling a new one goes through
        // pinInputLauncher so the menu refreshes on RESULT_OK.
        if (lockManager.appLock.isPasscodeSet) {
            val intent = Intent(this, CustomPinActivity::class.java)
            intent.putExtra("type", AppLock.CHANGE_PIN)
            startActivity(intent)
        } else {
            val intent = Intent(this, CustomPinActivity::class.java)
            intent.putExtra("type", AppLock.ENABLE_PINLOCK)
            pinInputLauncher.launch(intent)
        }
        return true
    }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val pinInputLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            Log.d("Anagram", "onActivityResult: $activityResult.resultCode")
            if (activityResult.resultCode == Activity.RESULT_OK) {
                invalidateOptionsMenu()
            }
        }

    fun menuRemoveAdsClick(item: MenuItem?): Boolean {
        upgradeManager.onActivityResume(this)
        return true
    }

    fun menuSaveClick(item: MenuItem): Boolean {
        // Calculates first so the saved data includes up-to-date results.
        mTaxCalculator.calculate()

        MaterialDialog(this).show {
            title(R.string.dialog_save)
            positiveButton(R.string.btn_save)
            negativeButton(R.string.btn_cancel)

            // The text typed in becomes the file name under taxDir and, on success, the toolbar
            // title. On failure the toast adds the exception message on a new line.
            input { dialog, text ->
                try {
                    mTaxCalculator.saveToFile(taxDir + text)
                    supportActionBar?.title = text.toString()
                    showToast(R.string.msg_save_success)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    showToast(getString(R.string.msg_save_fail) + "\n" + ex.message)
                }
            }
        }

        return true
    }

    fun menuShareClick(item: MenuItem): Boolean {
        // create the send intent
        var subject = "ภาษีเงินได้บุคคลธรรมดา"
        // The calculation's name is added to the subject only when it is not blank.
        if (!mTaxCalculator.name.isNullOrBlank()) subject += " - " + mTaxCalculator.name

        val sendIntent = Intent()
            .apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, mTaxCalculator.toText())
            }
        // show the chooser
        startActivity(Intent.createChooser(sendIntent, null))

        return true
    }

    fun menuTaxRateClick(item: MenuItem): Boolean {
        selectTaxRate()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // app is set before super.onCreate, ahead of the base PIN activity's own setup.
        app = AppManager.getInstance(this)
        super.onCreate(savedInstanceState)

        // FLAG_SECURE stops screenshots and hides the screen's content in the recent-apps view.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        // Must come before initInstance, which uses the views.
        setContentView(binding.root)

        initInstance()
        initRemoteSettings()
        showChangeLogOrAskForRating()

        upgradeManager = BillingManager(this, 0)

        upgradeManager.setListener(object: UpgradeManager.VersionCheckListener {
            override fun onVersionChecked(version: Int) {
                Log.d("Ads", "Current version = $version")
                // Version 1 removes ads; any other reported version loads them.
                when (version) {
                    1 -> {
                        removeAds()
                    }
                    else -> {
                        setupAdsHelper()
                    }
                }
            }

            fun onVersionUpgraded() {
                removeAds()
            }
        })
        // Starts the version check; its result arrives later through the listener set above.
        upgradeManager.startUpgrade()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_actionbar, menu)

        // The remove-ads item is hidden when isUpgradeAvailable is true.
        if (upgradeManager.isUpgradeAvailable) {
            val itemRemoveAds = menu.findItem(R.id.menuRemoveAds)
            itemRemoveAds?.isVisible = false
        }

        // Cancel password
        val cnlMenuItem = menu.findItem(R.id.menuPasswordCancel)
        val lockManager = LockManager.getInstance()
        // Cancel-password shows only while a passcode is set, and the password item title changes
        // to match.
        cnlMenuItem?.isVisible = lockManager.appLock.isPasscodeSet

        // Password

        val menuItem = menu.findItem(R.id.menuPassword)
        menuItem?.setTitle(if (lockManager.appLock.isPasscodeSet) R.string.menu_password_change else R.string.menu_password_set)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Destroys the ad view and ends the upgrade session before the activity is torn down.
        AppLovinNetwork.destroyAdView()

        upgradeManager.finishUpgrade()

        super.onDestroy()
    }

    override fun onPause() {
        // Records when the app was last active, which the lock uses with its timeout to decide
        // when to ask for the PIN again.
        LockManager.getInstance().appLock.setLastActiveMillis()
        AppLovinNetwork.pauseAdView(this)
        super.onPause()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Loads the JSON saved under "tax_items" by onSaveInstanceState, then restores the title
        // from the calculation's name if it has one.
        mTaxCalculator.fromJSon(savedInstanceState.getString("tax_items"))
        if (!mTaxCalculator.name.isNullOrBlank())
            supportActionBar?.title = mTaxCalculator.name
    }

    override fun onResume() {
        super.onResume()
        // Sets a 40-second lock timeout while the screen is in use.
        LockManager.getInstance().appLock.setTimeout(40000)
        AppLovinNetwork.resumeAdView(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        try {
            // The pretty-printed JSON is saved under "tax_items"; if it fails, only the error is
            // logged and the rest of the state is still saved.
            outState.putString("tax_items", mTaxCalculator.toJSon(true))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onSaveInstanceState(outState)
    }

    override fun onTabReselected(tab: TabLayout.Tab) {}

    override fun onTabSelected(tab: TabLayout.Tab) {
        // Recalculates before changing page so the page being shown has current results.
        mTaxCalculator.calculate()
        binding.viewPager.currentItem = tab.position
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTaxRateChanged(rateName: String) {
        invalidateOptionsMenu()

        // Expects the bottom bar menu to have at least four items; the fourth shows the rate.
        val menuItem = binding.bottomBar.menu.getItem(3)

        // When the chosen rate is the current one the label is just tax_rate_current. Otherwise it
        // is tax_rate, a space and the rate name, e.g. "tax_rate B".
        if (rateName == mTaxCalculator.currentTaxRate) {
            menuItem.title = getString(R.string.tax_rate_current)
        } else {
            menuItem.title = getString(R.string.tax_rate) + " " + rateName
        }
    }

    /**
     * Enabled from the start, so every back press opens the exit confirmation instead of closing
     * the screen; only the Exit button calls exitApp.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            DialogUtils.showResourceDialog(
                this@TaxCalculatorActivity,
                R.string.msg_confirm_exit,
                R.string.btn_exit,
                R.string.btn_back
            ) {
                exitApp()
            }
        }
    }

    companion object {
        private const val TAG = "TaxCalc"
    }
}
