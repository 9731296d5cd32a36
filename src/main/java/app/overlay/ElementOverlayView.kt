/*
 * Shows an overlay for one guide step over a target view. Its content is built from the step's
 * component definition, and it binds the step's keyboard, swipe and delayed custom triggers to
 * that target. attachToTarget always calls releaseTarget first, so the previous target's bindings
 * and pre-draw listener are dropped before new ones are added. onPreDraw then follows the target's
 * screen position against the stored baseline. Trigger firings go to onTriggerFired, and a plain
 * dismissal goes to mListener.
 */
package app.overlay

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.RelativeLayout
import app.action2.FindElementAction
import app.action3.SynoTorAction
import app.callback.OverlayListener
import app.callback.PromotionCallback
import app.carousel.ElementViewBuilder
import app.content.NodeType
import app.condition.CustomTriggerCondition
import app.condition.KeyboardEventCondition
import app.condition.SwipeCondition
import app.element.ViewFinder
import app.element2.ElementTracker
import app.elementdesc.ElemDescriptor
import app.flow.Trigger
import app.gesture.ActionHolder
import app.gesture.DelayedActionState
import app.gesture.KeyboardEventBinder
import app.gesture.SwipeState
import app.inspector.ActivityRegistryProvider
import app.inspector.AppInspector
import app.inspector.TouchObserver
import app.inspector.TouchObserverRegistry
import app.logging.SynoTorLogger
import app.overlay2.TextElementView
import app.tracking.json.BackPressListener
import app.tracking.json.OverlayTarget
import app.util2.PopupRoots
import app.view.factory.ElementViewFactory
import com.synotor.common.di.WMKoinComponent
import org.koin.mp.KoinPlatformTools
import tracking.ComponentDefinition

internal abstract class ElementOverlayView(
  context: Context,
  params: RelativeLayout.LayoutParams,
  currentStep: FindElementAction,
  val mHandler: PromotionCallback?,
  val mListener: OverlayListener?
) : AnimatedOverlayView(context, params), TouchObserver, View.OnTouchListener,
ViewTreeObserver.OnPreDrawListener, BackPressListener, OverlayTarget, WMKoinComponent {
  /**
   * Each trigger binding lives here until its own callback fires or releaseTarget clears it.
   */
  private var pendingAction: ActionHolder? = null
  private var touchTracker: SwipeState? = null
  private var delayedTask: DelayedActionState? = null
  /**
   * Set on the first onDismiss so later calls return at once.
   */
  private var dismissing: Boolean = false

  /**
   * Screen id at construction; onDismiss compares it with the current screen for steps marked
   * screenChange.
   */
  val initialScreen = ActivityRegistryProvider.getRegistry().screenIdTracker.currentScreenId()

  override fun getAnimationDuration() = 700
  var mTargetView: View? = null
  var mInnerElementRect: RectF? = null
  var mWebElement: ElemDescriptor? = null
  /**
   * Taken from the first UI element only; clickTrigger comes from that same element's
   * dismissWithAnyInteraction, defaulting to false.
   */
  val triggers: List<Trigger>?
  private val clickTrigger: Boolean
  var mVisualDesign: ComponentDefinition? = null
  override fun getVisualDesign(): ComponentDefinition? = mVisualDesign
  var mCurrentStep: FindElementAction? = currentStep
  var mIsDialogFront: Boolean = false

  /**
   * Resolved through Koin on first use, not at construction.
   */
  private val hybridElementsManager: ElementTracker by lazy(KoinPlatformTools.defaultLazyMode(), HybridManagerLazy(this as SpotlightOverlayView))

  /**
   * Baseline screen position of the target; onPreDraw compares against it and replaces it after
   * each move.
   */
  var mTargetViewLocation: IntArray = IntArray(2)
  /**
   * Gets null when a screen change or any-interaction tap ends the step, rather than a specific
   * trigger.
   */
  var onTriggerFired: ((Trigger?) -> Unit)? = null

  init {
    val elemsData = currentStep.uiElements
    val step = elemsData.firstOrNull()
    @Suppress("UNCHECKED_CAST")
    this.triggers = step?.triggers as List<Trigger>?
    this.clickTrigger = step?.dismissWithAnyInteraction ?: false

    val designToRender = currentStep.componentDefinition
    if (designToRender != null) {
      mVisualDesign = designToRender
      // Content is laid out in a region the size of the layout params, e.g. 300x200 gives Rect(0,
      // 0, 300, 200).
      val regionRect = Rect(0, 0, params.width, params.height)
      val attachedWidget = designToRender.rootVisualElement
      val builtView = if (attachedWidget != null) {
        // The root node type picks the builder; any other type is logged and leaves the canvas
        // null.
        when (attachedWidget.type) {
          NodeType.TEXT_ELEMENT -> ElementViewFactory(context).createView(attachedWidget, regionRect, mHandler) as TextElementView
          NodeType.FLEX_CANVAS, NodeType.GALLERY_CONTAINER, NodeType.FIXED_CONTAINER -> ElementViewBuilder(context, false).createFlexCanvas(designToRender, regionRect, mHandler)
          else -> { SynoTorLogger.debug("WMUIGenerator default"); null }
        }
      } else null
      setMMainCanvas(builtView)
    }

    // Records whether a popup overlay already exists when this overlay is created.
    mIsDialogFront = PopupRoots.findOverlayView() != null
    // The registry is created on first use and stored as the shared instance, so later lookups
    // reuse it.
    val inspector = TouchObserverRegistry.instance ?: TouchObserverRegistry().also { TouchObserverRegistry.instance = it }
    inspector.register(this)
    setOnTouchListener(this)
  }

  /**
   * Any error while unregistering or releasing the target is logged, not rethrown.
   */
  override fun dismiss() {
    super.dismiss()
    try {
      (TouchObserverRegistry.instance ?: TouchObserverRegistry().also { TouchObserverRegistry.instance = it })
        .unregister(this)
      releaseTarget()
    } catch (e: Throwable) {
      SynoTorLogger.error(e.message)
    }
  }

  /** Unbinds the triggers and stops observing the current target and its web tracking. */
  private fun releaseTarget() {
    // The pending keyboard action's callback runs before the holder is dropped.
    pendingAction?.callback?.invoke()
    pendingAction = null
    touchTracker?.apply { enabled = false; touchInside = false }
    touchTracker = null
    // Clears the pending flag, removes any queued retry and resolves the condition, so no retry
    // runs after release.
    delayedTask?.apply { pending = false; handler.removeCallbacks(retryTask); condition?.resolve() }
    delayedTask = null
    mTargetView?.let { view ->
      mWebElement?.elemKey?.let { key ->
        hybridElementsManager.findHandler(view)?.removeWtTrack(view, key)
      }
      try {
        // The observer is removed only while alive, since a dead ViewTreeObserver throws on
        // removal.
        if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnPreDrawListener(this)
      } catch (_: Exception) {
      }
      mTargetView = null
    }
  }

  override fun onDismiss() {
    if (dismissing) return
    dismissing = true
    mCurrentStep?.uiElements?.firstOrNull()?.let { step ->
      if (step.screenChange) {
        val current = AppInspector.getInstance().screenIdTracker.currentScreenId()
        if (initialScreen != current) { onTriggerFired?.invoke(null); return }
      }
    }
    mListener?.onDismissed()
  }

  /**
   * A Compose view tracked by the hybrid manager gets its screen position minus its window
   * position. For example, screen (100, 300) and window (100, 250) give (0, 50). Any other view
   * gets its plain screen position.
   */
  fun getElementLocation(view: View): IntArray {
    val target = IntArray(2)
    view.getLocationOnScreen(target)
    if (hybridElementsManager.canHandle(view) && hybridElementsManager.composeTracker.isTracked(view)) {
      val localLoc = IntArray(2)
      view.getLocationInWindow(localLoc)
      return intArrayOf(target[0] - localLoc[0], target[1] - localLoc[1])
    }
    return target
  }

  /**
   * Only one trigger of each kind is bound, and a keyboard trigger only when the anchor is an
   * EditText.
   */
  private fun bindTriggers(list: List<Trigger>, anchor: View) {
    // When a trigger kind occurs more than once, the last one wins
    val keyboardTrigger = list.filterIsInstance<KeyboardEventCondition>().lastOrNull()
    val swipeTrigger = list.filterIsInstance<SwipeCondition>().lastOrNull()
    val customTrigger = list.filterIsInstance<CustomTriggerCondition>().lastOrNull()

    if (keyboardTrigger != null && anchor is EditText) {
      // After reporting, the binder's own callback runs and the holder is cleared, so the trigger
      // fires at most once.
      pendingAction = KeyboardEventBinder.bind(keyboardTrigger, anchor) { event ->
        onTriggerFired?.invoke(keyboardTrigger)
        pendingAction?.callback?.invoke()
        pendingAction = null
      }
    }

    if (swipeTrigger != null) {
      // Fed from onTouchEvent; disabled and dropped after its first firing.
      touchTracker = SwipeState(swipeTrigger, anchor) {
        onTriggerFired?.invoke(swipeTrigger)
        touchTracker?.apply { enabled = false; touchInside = false }
        touchTracker = null
      }
    }

    if (customTrigger != null) {
      val action = DelayedActionState(customTrigger) {
        onTriggerFired?.invoke(customTrigger)
        delayedTask?.apply { pending = false; handler.removeCallbacks(retryTask); condition?.resolve() }
        delayedTask = null
      }
      delayedTask = action
      // The pending flag ensures the retry task is posted only once.
      if (!action.pending) { action.pending = true; action.handler.post(action.retryTask) }
    }
  }

  fun attachToTarget(view: View?, rect: RectF?) {
    releaseTarget()
    mTargetView = view
    mInnerElementRect = rect

    if (view != null) {
      val elemModel = mCurrentStep?.elementModel
      // A dirty EditText target is focused and the soft keyboard is requested for it.
      if (elemModel?.dirty == true && view is EditText) {
        view.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
      }
      triggers?.let { bindTriggers(it, view) }
      // Sets the baseline position that onPreDraw compares against.
      view.getLocationOnScreen(IntArray(2).also { mTargetViewLocation = it })
      val offset = getElementLocation(view)
      // Moves the inner rect by the element location, e.g. rect (0, 0, 50, 20) with location (10,
      // 100) becomes (10, 100, 60, 120).
      mInnerElementRect?.offset(offset[0].toFloat(), offset[1].toFloat())
      // The web descriptor is kept so releaseTarget can remove the tracking with its elemKey.
      mCurrentStep?.elementModel?.webElemDesc?.let { wd ->
        mWebElement = wd
        hybridElementsManager.findHandler(view)?.addWtTrack(view, wd, this)
      }
      try { if (view.viewTreeObserver.isAlive) view.viewTreeObserver.addOnPreDrawListener(this) } catch (_: Exception) {}
    }
  }

  /**
   * Always returns true so drawing goes on. For a hybrid target, a move shifts the web element
   * frame by the vertical change only, e.g. baseline y 400 now 350 gives an offset of -50. The new
   * location then becomes the baseline.
   */
  override fun onPreDraw(): Boolean {
    try {
      val target = mTargetView ?: return true
      val loc = IntArray(2)
      target.getLocationOnScreen(loc)
      if (mTargetViewLocation.contentEquals(loc)) return true
      if (hybridElementsManager.canHandle(target)) {
        mWebElement?.elemFrame?.offset(0f, (loc[1] - mTargetViewLocation[1]).toFloat())
      } else {
        ViewFinder.isVisibleOnScreen(target, false, false)
      }
      mTargetViewLocation = loc.copyOf()
    } catch (e: Exception) { SynoTorLogger.error(e.message) }
    return true
  }

  /**
   * Returns false so the touch is not consumed here.
   */
  override fun onTouch(view: View?, event: MotionEvent?) = false

  override fun onTouchEvent(event: MotionEvent): Boolean {
    touchTracker?.onTouch(event)
    // With dismissWithAnyInteraction set, any press reports a null trigger; the event is still not
    // consumed.
    if (clickTrigger && event.action == MotionEvent.ACTION_DOWN) onTriggerFired?.invoke(null)
    return false
  }

  /**
   * Sends the close action to the handler and returns true to consume the back press.
   */
  override fun handleBackPress(): Boolean {
    mHandler?.onResult(SynoTorAction.closeActionLazy.value)
    return true
  }
}
