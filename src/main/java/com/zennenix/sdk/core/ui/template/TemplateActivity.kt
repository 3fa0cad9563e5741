/*
 * Shows a notification full screen in portrait. When the Notification from the intent has
 * templates, each template becomes a TemplateFragment page in a ViewPager with arrow buttons.
 * Otherwise the notification goes straight to TemplateController.handleAction. In foreground mode
 * a bundled sound plays once when the sound field matches. Paging drives the arrow visibility and,
 * for non-demo notifications, reports one VIEW interaction per page position through
 * ZennenixDataSender. onStart and onStop bind and unbind a Custom Tabs service, sharing the client
 * and connection held by the CustomTabsLauncher.
 */
package com.zennenix.sdk.core.ui.template

import android.content.pm.ActivityInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.browser.customtabs.CustomTabsClient
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.R
import com.zennenix.sdk.core.di.ZennenixComponent
import com.zennenix.sdk.core.di.ZennenixDataSender
import com.zennenix.sdk.core.di.CustomTabsConnection
import com.zennenix.sdk.core.di.CustomTabsLauncher
import com.zennenix.sdk.core.di.CustomTabsPackageResolver
import com.zennenix.sdk.core.di.DeviceInfo
import com.zennenix.sdk.core.di.FragmentListPagerAdapter
import com.zennenix.sdk.core.di.TemplateController
import com.zennenix.sdk.core.di.TemplateFragment
import com.zennenix.sdk.core.di.TemplateInjector
import com.zennenix.sdk.core.service.models.Notification
import com.zennenix.sdk.core.service.models.hasTemplate
import com.zennenix.sdk.core.service.models.isDemo
import dagger.internal.Preconditions

internal class TemplateActivity : FragmentActivity(), ViewPager.OnPageChangeListener {
    lateinit var zennenixApiManager: ZennenixDataSender
    lateinit var zennenixTemplateUtils: TemplateController
    lateinit var zennenixUtils: DeviceInfo
    lateinit var mPager: ViewPager
    lateinit var mPagerAdapter: FragmentListPagerAdapter
    lateinit var notification: Notification
    /**
     * Created on first use by findCachedView and maps view ids to the views found for them.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private val TAG by lazy { TemplateActivity::class.java.simpleName }
    /**
     * Last position from onPageSelected, which the arrow click listeners step from.
     */
    private var currentPage = 0
    /**
     * Page positions already reported as viewed, so each position is sent at most once per
     * activity instance.
     */
    private val shownPages = mutableListOf<Int>()
    /**
     * Holds the Custom Tabs client and service connection between onStart and onStop.
     */
    private var customTabsHelper: CustomTabsLauncher? = null

    /**
     * Dependencies are set in the constructor, before any lifecycle callback, so the lateinit
     * fields are ready in onCreate. The cast throws if Zennenix.component is not a ZennenixComponent.
     */
    init {
        (Zennenix.component as ZennenixComponent).let {
            val zennenixDataSender = it.applicationComponent.zennenixDataSender()
            Preconditions.checkNotNull(zennenixDataSender, "Cannot return null from a non-@Nullable component method")
            TemplateInjector.injectZennenixApiManager(this, zennenixDataSender)
            val zennenixTemplateUtils = it.applicationComponent.zennenixTemplateUtils()
            Preconditions.checkNotNull(zennenixTemplateUtils, "Cannot return null from a non-@Nullable component method")
            TemplateInjector.injectZennenixTemplateUtils(this, zennenixTemplateUtils)
            val zennenixUtils = it.applicationComponent.zennenixUtils()
            Preconditions.checkNotNull(zennenixUtils, "Cannot return null from a non-@Nullable component method")
            TemplateInjector.injectZennenixUtils(this, zennenixUtils)
        }
        customTabsHelper = CustomTabsLauncher()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature has to run before setContentView, which is why these window
        // settings come before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.template_activity)

        intent?.let { intent ->
            val extrasNotification = intent.extras?.get("notification")
            // A missing notification extra throws NullPointerException and crashes the activity.
            notification = extrasNotification as Notification? ?: throw NullPointerException()

            if (notification.hasTemplate()) {
                // findCachedView returns View?, so this cast throws if the layout has no view with
                // this id.
                mPager = findCachedView(R.id.pager) as ViewPager
                mPager.addOnPageChangeListener(this)
                val fm = supportFragmentManager
                mPagerAdapter = FragmentListPagerAdapter(fm)
                intent?.let {
                    val notificationTemplate = it.extras?.get("notification")
                    // The same notification extra is read again. Here canPlayNotificationSound
                    // holds the Notification and canShowNotification holds the foreground_mode
                    // flag.
                    val canPlayNotificationSound = notificationTemplate as Notification? ?: throw NullPointerException()
                    // getBoolean yields false for a missing key, so this exception fires only when
                    // the extras bundle itself is null.
                    val canShowNotification = it.extras?.getBoolean("foreground_mode") ?: throw NullPointerException()

                    // The sound plays only in foreground mode and only when the sound field equals
                    // "ZennenixNotification".
                    if (canShowNotification && canPlayNotificationSound.sound == "ZennenixNotification") {
                        // The player is not kept in a field. The completion listener releases it
                        // once the sound has played.
                        MediaPlayer.create(zennenixUtils.context, R.raw.zennenix_notification).apply {
                            // AudioAttributes exist only from Lollipop on, so older releases
                            // select the notification stream type instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                setAudioAttributes(
                                    AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build()
                                )
                            } else {
                                setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
                            }
                            isLooping = false
                            setOnCompletionListener { it.release() }
                            start()
                        }
                    }

                    if (canPlayNotificationSound.hasTemplate()) {
                        canPlayNotificationSound.templates?.let { templates ->
                            templates.forEach { template ->
                                mPagerAdapter.addFragment(TemplateFragment.newInstance(templates.indexOf(template)))
                            }
                            // The adapter is attached only after every fragment is added, so the
                            // pager sees the full page count from its first layout.
                            mPager.adapter = mPagerAdapter
                        } ?: throw NullPointerException()
                    }
                }
                val pagerLeftArrow = findCachedView(R.id.pager_left_arrow) as ImageView
                // Both listeners hold this activity and move the pager one page relative to
                // currentPage.
                pagerLeftArrow.setOnClickListener(PreviousArrowClickListener(this))

                val pagerRightArrow = findCachedView(R.id.pager_right_arrow) as ImageView
                pagerRightArrow.setOnClickListener(NextArrowClickListener(this))

            } else {
                // In this branch no pager is set up, and mPager and mPagerAdapter stay
                // uninitialized. The page-change listener and arrow handlers are registered only
                // in the template branch, so nothing here reaches them.
                zennenixTemplateUtils.handleAction(this, notification, null, null)
            }

        }

        // Replaces the default opening transition with the SDK's enter and exit animations.
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim)
    }


    public override fun onDestroy() {
        super.onDestroy()
        shownPages.clear()
    }

    /**
     * Runs repeatedly while a swipe is in progress, with position being the leftmost visible page.
     * The arrow update repeats on each call, and shownPages stops duplicate reports.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val fragments = mPagerAdapter.fragments.size

        // A single page shows no arrows. With 4 pages, position 0 shows the right arrow, 3 shows
        // the left, and 1 or 2 shows both.
        if (fragments > 1) {
            when (position) {
                0 -> {
                    showArrow(0) // Right arrow
                }
                fragments - 1 -> {
                    showArrow(2) // Left arrow
                }
                else -> {
                    if (position > 0 && fragments - 1 > position) {
                        showArrow(1) // Both arrows when we're on the middle element
                    }
                }
            }
        }

        // The first time a position is seen it is recorded, and a VIEW interaction is sent unless
        // the notification is a demo.
        if (!shownPages.contains(position)) {
            shownPages.add(position)
            if (!notification.isDemo()) {
                // Sends the VIEW event with the transaction id and the id of the template at this
                // position. A null template list or template id throws NullPointerException.
                zennenixApiManager.sendInteraction(
                    notification.transactionId,
                    DeviceInfo.AdEventType.VIEW.type,
                    null,
                    null,
                    null,
                    notification.templates?.get(position)?.id ?: throw NullPointerException(),
                    null,
                    null
                )
            }
        }
    }

    override fun onPageSelected(position: Int) {
        // The arrow listeners read this value, not mPager.currentItem, as the page to step from.
        currentPage = position
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the full-screen, hidden-navigation state is applied again each
        // time the activity returns to the front.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or 0x00001000)
        }
    }

    override fun onStart() {
        super.onStart()
        customTabsHelper?.let {
            // Binds only while no client is held. If CustomTabsPackageResolver finds no package,
            // nothing is bound and the client stays null.
            if (it.customTabsClient == null) {
                val packageName = CustomTabsPackageResolver.findPackage(this)
                if (null != packageName) {
                    val connection = CustomTabsConnection(it)
                    // The connection is stored before binding so onStop can unbind it even if the
                    // client has not arrived yet.
                    it.serviceConnection = connection
                    CustomTabsClient.bindCustomTabsService(this, packageName, connection)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        customTabsHelper?.let {
            it.serviceConnection?.let { connection ->
                unbindService(connection)
                it.customTabsClient = null
                it.serviceConnection = null
            }
        }
    }

    /**
     * arrow selects which arrows to show: 0 is right, 1 is both and 2 is left. Any other value
     * only brings the arrows to the front. Arrows are made visible and faded in here, never
     * hidden.
     */
    private fun showArrow(arrow: Int) {
        // In case 1 the same Animation instance is started on both arrows, so they fade together.
        val animation = AnimationUtils.loadAnimation(this, R.anim.arrow_fade)
        val pagerLeftArrow = findCachedView(R.id.pager_left_arrow) as ImageView
        // Raising both arrows keeps them drawn above the pager content.
        pagerLeftArrow.bringToFront()
        val pagerRightArrow = findCachedView(R.id.pager_right_arrow) as ImageView
        pagerRightArrow.bringToFront()
        when (arrow) {
            0 // Show Right arrow
            -> {
                val pagerRightArrow = findCachedView(R.id.pager_right_arrow) as ImageView
                pagerRightArrow.visibility = View.VISIBLE
                val pagerRightArrowAnimate = findCachedView(R.id.pager_right_arrow) as ImageView
                pagerRightArrowAnimate.startAnimation(animation)
            }
            1 // Show both arrows
            -> {
                val pagerRightArrow = findCachedView(R.id.pager_right_arrow) as ImageView
                pagerRightArrow.visibility = View.VISIBLE
                val pagerRightArrowAnimate = findCachedView(R.id.pager_right_arrow) as ImageView
                pagerRightArrowAnimate.startAnimation(animation)
                val pagerLeftArrow = findCachedView(R.id.pager_left_arrow) as ImageView
                pagerLeftArrow.visibility = View.VISIBLE
                val pagerLeftArrowAnimate = findCachedView(R.id.pager_left_arrow) as ImageView
                pagerLeftArrowAnimate.startAnimation(animation)
            }
            2 // Show Left arrow
            -> {
                val pagerLeftArrow = findCachedView(R.id.pager_left_arrow) as ImageView
                pagerLeftArrow.visibility = View.VISIBLE
                val pagerLeftArrowAnimate = findCachedView(R.id.pager_left_arrow) as ImageView
                pagerLeftArrowAnimate.startAnimation(animation)
            }
        }
    }

    /**
     * Looks up a view once by id and reuses it afterwards. A null lookup result is stored too, but
     * it reads the same as a missing key, so that id is searched again on the next call.
     */
    private fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var lazyView = viewCache!![id]
        if (lazyView == null) {
            lazyView = findViewById(id)
            viewCache!![id] = lazyView
            return lazyView
        }
        return lazyView
    }

    /**
     * Moves forward one page unless the pager is on the last page. The target is currentPage + 1,
     * so it follows the last selected page.
     */
    internal class NextArrowClickListener(private val currentActivity: TemplateActivity?) :
        View.OnClickListener {

        override fun onClick(arrow: View) {
            currentActivity?.mPager?.apply {
                if (currentItem < currentActivity.mPagerAdapter.count - 1) {
                    currentItem = currentActivity.currentPage + 1
                }
            }
        }
    }

    /**
     * Moves back one page from currentPage unless the pager is already on the first page.
     */
    internal class PreviousArrowClickListener(private val currentActivity: TemplateActivity?) :
        View.OnClickListener {

        override fun onClick(arrow: View) {
            currentActivity?.mPager?.apply {
                if (currentItem > 0) {
                    currentItem = currentActivity.currentPage - 1
                }
            }
        }
    }
}
