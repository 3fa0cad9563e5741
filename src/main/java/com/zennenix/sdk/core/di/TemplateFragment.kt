/*
 * Shows one template of a notification, taken from the hosting activity's intent, as image and web
 * views placed by percent size and bias inside a ConstraintLayout. Construction injects the
 * dependencies from the application component, and onCreateView inflates template_fragment.
 * onActivityCreated then picks the template at the position argument set by newInstance, builds
 * one view per IMAGE or WEB component, and reveals each view after its delay in seconds. An image
 * load posts an ImpressionEvent when it succeeds and hides the progress bar in either outcome. A
 * click on an image goes to TemplateController.handleAction, which is also called directly when
 * the notification has no templates.
 */
package com.zennenix.sdk.core.di

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.R
import com.zennenix.sdk.core.service.models.Component
import com.zennenix.sdk.core.service.models.Notification
import com.zennenix.sdk.core.service.models.hasTemplate
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import dagger.internal.Preconditions
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class TemplateFragment : Fragment() {

    @Inject
    lateinit var eventTracker: ZennenixDataSender
    @Inject
    lateinit var zennenixTemplateUtils: TemplateController
    @Inject
    lateinit var zennenixUtils: DeviceInfo
    @Inject
    lateinit var zennenixDataManager: ZennenixDataManager
    /**
     * Set in onActivityCreated from the intent extra named notification; reading it before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var notification: Notification
    private val TAG by lazy { TemplateFragment::class.java.simpleName }

    // The views of template_fragment; progressBar is null once the view is gone.
    private val progressBar: ProgressBar? get() = view?.findViewById<ProgressBar>(R.id.progressBar)
    /**
     * Uses requireView and !!, so it throws unless the view exists; it is read only from
     * onActivityCreated, which runs after onCreateView.
     */
    private val templateConstraintLayout: ConstraintLayout get() = requireView().findViewById<ConstraintLayout>(R.id.templateConstraintLayout)!!

    /**
     * Runs at construction, so Zennenix.component must already be a FragmentComponent before any
     * instance is created; otherwise the cast throws.
     */
    init {
        // member injection from the application component
        val component = Zennenix.component as FragmentComponent
        // Each dependency is taken from the application component, checked with checkNotNull
        // (which throws NullPointerException with the given message on null), then passed to
        // FragmentInjector.
        val applicationComponent = component.applicationComponent as ApplicationComponent
        val dataSender = applicationComponent.zennenixDataSender()
        Preconditions.checkNotNull(dataSender, "Cannot return null from a non-@Nullable component method")
        FragmentInjector.inject(this, dataSender)
        val templateController = applicationComponent.templateController()
        Preconditions.checkNotNull(templateController, "Cannot return null from a non-@Nullable component method")
        FragmentInjector.inject(this, templateController)
        val deviceInfo = applicationComponent.deviceInfo()
        Preconditions.checkNotNull(deviceInfo, "Cannot return null from a non-@Nullable component method")
        FragmentInjector.inject(this, deviceInfo)
        val dataManager = applicationComponent.dataManager()
        Preconditions.checkNotNull(dataManager, "Cannot return null from a non-@Nullable component method")
        FragmentInjector.inject(this, dataManager)
    }

    /**
     * Called from both Glide callbacks; the visibility check means only the first finished image
     * load, success or failure, actually changes the bar.
     */
    fun hideProgressBar() {
        // progressBar is null once the view is gone, and Glide callbacks can arrive after that.
        progressBar?.let {
            if (it.visibility == View.VISIBLE) it.visibility = View.GONE
        }
    }

    /**
     * Runs after onCreateView, so the template layout and progress bar already exist when views
     * are added here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Does nothing without an activity; the cast below throws if the notification extra is
        // missing or of another type.
        activity?.intent?.let { intent ->
            notification = intent.extras?.get("notification") as Notification

            // A null or empty template list goes to the else branch.
            if (notification.templates?.isNotEmpty() == true) {

                // When templates exist but hasTemplate() is false, no views are built and
                // handleAction is not called either.
                if(notification.hasTemplate()) {
                    // Brought to front so it draws above the views already in the layout.
                    progressBar?.let {
                        it.visibility = View.VISIBLE
                        it.bringToFront()
                    }

                    // Defaults to 0 when the key is absent; with no arguments at all position is
                    // null and position!! throws, and an index past the end of the list throws
                    // from get.
                    val position = arguments?.getInt("position", 0)
                    val template = notification.templates?.get(position!!)

                    // Components are handled in list order, and types other than IMAGE and WEB are
                    // skipped; each view takes component.id as its id, and ConstraintSet addresses
                    // views by that id, so ids must be distinct within a template.
                    template?.components?.let { components ->
                        for (component in components) {

                            // diagnostics only
                            component.toString()

                            if (component.type == TemplateController.ContentType.IMAGE.type) {
                                // Starts invisible; showAfterDelay reveals it after
                                // component.delay seconds.
                                val imgView = ImageView(activity).apply {
                                    id = component.id
                                    scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                                    visibility = View.INVISIBLE
                                }

                                // Glide needs disk cache clearing off the main thread and memory
                                // clearing on it, hence the two dispatches; exceptions, including
                                // requireActivity throwing after detach, are ignored, and the job
                                // is not awaited, so it runs alongside the load started below.
                                GlobalScope.launch {
                                    //clear cache
                                    try {
                                        Glide.get(requireActivity()).clearDiskCache()
                                    } catch (e: Exception) {
                                    }
                                    launch(Dispatchers.Main) {
                                        try {
                                            Glide.get(requireActivity()).clearMemory()
                                        } catch (e: Exception) {
                                        }
                                    }
                                }
                                // activity!! throws if the fragment is detached; thumbnail(0.1f)
                                // shows a tenth-size version while the full image loads.
                                Glide.with(activity!!)
                                    .load(component.url)
                                    .listener(object : RequestListener<Drawable> {
                                        override fun onLoadFailed(
                                            e: GlideException?,
                                            model: Any?,
                                            target: Target<Drawable>,
                                            isFirstResource: Boolean
                                        ): Boolean {

                                            hideProgressBar()
                                            // Returning false leaves Glide to do its default
                                            // failure handling on the target.
                                            return false
                                        }

                                        override fun onResourceReady(
                                            resource: Drawable,
                                            model: Any?,
                                            target: Target<Drawable>,
                                            dataSource: DataSource,
                                            isFirstResource: Boolean
                                        ): Boolean {

                                            // The event carries the whole template, not the
                                            // component, on the default EventBus.
                                            EventBus.getDefault().post(ImpressionEvent(template))

                                            hideProgressBar()
                                            // Returning false lets Glide set the drawable on
                                            // imgView itself.
                                            return false
                                        }

                                    })
                                    .thumbnail(0.1f)
                                    .into(imgView)

                                // These WRAP_CONTENT sizes are replaced by the ConstraintSet
                                // below, which sets both dimensions to MATCH_CONSTRAINT with
                                // percentages.
                                imgView.layoutParams = ConstraintLayout.LayoutParams(
                                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                                )

                                templateConstraintLayout.addView(imgView)

                                // Cloning copies the current constraints of every child, so
                                // applyTo keeps the views added for earlier components where they
                                // are.
                                val constraintSet = ConstraintSet().apply {
                                    clone(templateConstraintLayout)
                                    constrainWidth(imgView.id, ConstraintSet.MATCH_CONSTRAINT)
                                    constrainHeight(imgView.id, ConstraintSet.MATCH_CONSTRAINT)
                                    // Width and height are fractions of the parent; for example,
                                    // 0.5 gives half the parent's size.
                                    constrainPercentWidth(imgView.id, component.width.toFloat())
                                    constrainPercentHeight(imgView.id, component.height.toFloat())
                                    setHorizontalBias(imgView.id, adjustHorizontalBias(component))
                                    setVerticalBias(imgView.id, adjustVerticalBias(component))

                                    // Tying all four sides to the parent lets the horizontal and
                                    // vertical biases choose the position within the leftover
                                    // space.
                                    connect(
                                        imgView.id,
                                        ConstraintSet.START,
                                        templateConstraintLayout.id,
                                        ConstraintSet.START,
                                        0
                                    )
                                    connect(
                                        imgView.id,
                                        ConstraintSet.END,
                                        templateConstraintLayout.id,
                                        ConstraintSet.END,
                                        0
                                    )
                                    connect(
                                        imgView.id,
                                        ConstraintSet.TOP,
                                        templateConstraintLayout.id,
                                        ConstraintSet.TOP,
                                        0
                                    )
                                    connect(
                                        imgView.id,
                                        ConstraintSet.BOTTOM,
                                        templateConstraintLayout.id,
                                        ConstraintSet.BOTTOM,
                                        0
                                    )
                                }
                                constraintSet.applyTo(templateConstraintLayout)

                                // A NullPointerException from handleAction, including one from
                                // activity!! after detach, is logged and the click is otherwise
                                // ignored.
                                imgView.setOnClickListener {
                                    try {
                                        zennenixTemplateUtils.handleAction(
                                            activity!!,
                                            notification,
                                            template,
                                            component
                                        )
                                    } catch (e: NullPointerException) {
                                        e.log()
                                    }
                                }

                                // Adds the view first and reveals it only later, so it takes part
                                // in the layout while still invisible.
                                showAfterDelay(component.delay.toLong(), imgView)

                            } else if (component.type == TemplateController.ContentType.WEB.type) {

                                // template!! holds here, because the component loop runs only when
                                // template is non-null.
                                val tb = TemplateWebViewClient(this, component, template!!)
                                val webView = WebView(requireActivity()).apply {
                                    id = component.id
                                    visibility = View.INVISIBLE
                                    layoutParams = ConstraintLayout.LayoutParams(
                                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                                    )
                                    webViewClient = tb
                                    // JavaScript is enabled for the page loaded from
                                    // component.url.
                                    settings.javaScriptEnabled = true
                                    loadUrl(component.url)
                                }
                                templateConstraintLayout.addView(webView)

                                // Same layout as the image branch: percent size, adjusted biases,
                                // and all four sides tied to the parent.
                                val constraintSet = ConstraintSet().apply {
                                    clone(templateConstraintLayout)
                                    constrainWidth(webView.id, ConstraintSet.MATCH_CONSTRAINT)
                                    constrainHeight(webView.id, ConstraintSet.MATCH_CONSTRAINT)
                                    constrainPercentWidth(webView.id, component.width.toFloat())
                                    constrainPercentHeight(webView.id, component.height.toFloat())

                                    setHorizontalBias(webView.id, adjustHorizontalBias(component))
                                    setVerticalBias(webView.id, adjustVerticalBias(component))

                                    connect(
                                        webView.id,
                                        ConstraintSet.START,
                                        templateConstraintLayout.id,
                                        ConstraintSet.START,
                                        0
                                    )
                                    connect(
                                        webView.id,
                                        ConstraintSet.END,
                                        templateConstraintLayout.id,
                                        ConstraintSet.END,
                                        0
                                    )
                                    connect(
                                        webView.id,
                                        ConstraintSet.TOP,
                                        templateConstraintLayout.id,
                                        ConstraintSet.TOP,
                                        0
                                    )
                                    connect(
                                        webView.id,
                                        ConstraintSet.BOTTOM,
                                        templateConstraintLayout.id,
                                        ConstraintSet.BOTTOM,
                                        0
                                    )
                                }
                                constraintSet.applyTo(templateConstraintLayout)
                                showAfterDelay(component.delay.toLong(), webView)

                            }
                        }
                    }
                }
            } else { // no templates: handle the action directly
                // With no templates, handleAction receives null for both the template and the
                // component.
                zennenixTemplateUtils.handleAction(activity!!, notification, null, null)
            }
        }
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.template_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * position indexes notification.templates in onActivityCreated; keeping it in arguments
         * lets it survive recreation of the fragment.
         */
        fun newInstance(position: Int): TemplateFragment {
            val f = TemplateFragment()
            val args = Bundle()
            args.putInt("position", position)
            f.arguments = args
            return f
        }
    }

    /**
     * delay is in seconds and is multiplied by 1000 for milliseconds; 0 shows the view at the next
     * main-thread dispatch. The job runs in GlobalScope, so it is not tied to the fragment's
     * lifecycle.
     */
    fun showAfterDelay(delay: Long, view: View) {

        GlobalScope.launch(Dispatchers.Main) {
            kotlinx.coroutines.delay(delay * 1000)
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Moves the bias away from the centre by half the component's height, rounded to three
     * decimals, then clamps the result to the range 0 to 1. For example, bias 0.3 with height 0.2
     * gives 0.3 - 0.1 = 0.2. Bias 0.9 with height 0.4 gives 1.1, which is clamped to 1.0. A bias
     * of exactly 0.5 stays at 0.5.
     */
    fun adjustVerticalBias(component: Component): Float {
        var bias = component.verticalBias

        val horizontalBias = String.format(Locale.ENGLISH, "%.3f", (component.height / 2f)).toDouble()

        if (bias < 0.5)
            bias -= horizontalBias
        else if (bias > 0.5)
            bias += horizontalBias

        if (bias < 0)
            bias = 0.0
        else if (bias > 1)
            bias = 1.0

        return bias.toFloat()
    }

    /**
     * Mirrors adjustVerticalBias using horizontalBias and half the width; for example, bias 0.6
     * with width 0.3 gives 0.6 + 0.15 = 0.75, while bias 0.1 with width 0.4 gives -0.1, which is
     * clamped to 0.0.
     */
    fun adjustHorizontalBias(component: Component): Float {
        var bias = component.horizontalBias

        val verticalBias = String.format(Locale.ENGLISH, "%.3f", (component.width / 2f)).toDouble()

        if (bias < 0.5)
            bias -= verticalBias
        else if (bias > 0.5)
            bias += verticalBias

        if (bias < 0)
            bias = 0.0
        else if (bias > 1)
            bias = 1.0

        return bias.toFloat()
    }
}
