/*
 * Finds the live Android view that matches a recorded element description and, when asked, scrolls
 * its containers so the view comes into sight. findViewResult picks the frontmost popup or
 * activity root. findView resolves any enclosing list description first and then searches inside
 * that container. findViewFromDescriptor tries content description, then resource id, then class
 * plus path similarity. Most scroll requests go to the main looper through invokeThrottled, whose
 * shared per-view timestamps stop the same view being scrolled twice within 350 ms. Most failures
 * are logged and become a null result.
 */
package app.element

import android.app.Activity
import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.elementdesc.ElementDescription
import app.elementdesc.ElementWrapper
import app.inspector.AppInspector
import logging.SdkLogger
import app.nodepath.NodePath
import app.nodepath.PathNode
import app.util2.PopupRoots
import app.util2.ViewHelper
import app.util2.ViewTextExtractor
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.regex.Pattern

/**
 * When the description has a listDesc, that container is found first by a recursive call, so
 * nested containers resolve from the outermost inward. The element is then searched only inside
 * the container. If the container is missing, the search falls back to the whole anchor.
 * popupPhase reaches findViewFromDescriptor as askForParent, which turns on strict text in the
 * RenderContext. Exceptions are logged and give null.
 */
internal fun findView(
  anchor: WeakReference<View>,
  liveWrapper: ElementWrapper,
  scroll: Boolean,
  popupPhase: Boolean,
): View? {
  try {
    val desc = liveWrapper.source
    val parentDesc = desc?.listDesc

    if (parentDesc != null) {
      val result = findView(anchor, ElementWrapper(parentDesc), scroll, popupPhase = true)

      return if (result != null) {
        findViewInContainer(liveWrapper, desc, result, scroll, popupPhase)
      } else {
        findViewFromDescriptor(anchor, liveWrapper, scroll = false, popupPhase)
      }
    }

    return findViewFromDescriptor(anchor, liveWrapper, scroll = false, popupPhase)
  } catch (error: Exception) {
    SdkLogger.remoteLogger.findElementError(error.message)

    return null
  }
}

/**
 * Gives null when the activity is gone or finishing, when the wrapper has no description, or on an
 * exception. Otherwise it gives a WeakViewListener whose view may still be null. Only popup steps
 * get the visibility pass; it stores its answer in isVisible and, with scroll set, can post
 * scrolls of the view's ancestors.
 */
internal fun findViewResult(
  activity: WeakReference<Activity>,
  liveWrapper: ElementWrapper,
  scroll: Boolean,
  isPopupStep: Boolean,
): WeakViewListener? {
  try {
    val current = activity.get() ?: return null

    if (current.isFinishing) return null

    val result = if (liveWrapper.source == null) null else findViewInActivity(current, liveWrapper, scroll)

    // isFinishing is read again after the search, so an activity that began finishing in the
    // meantime skips the visibility pass.
    if (current.isFinishing || !isPopupStep || result == null) return result

    val view = result.viewRef.get() as View? ?: return result

    result.isVisible = isVisibleOnScreen(view, scroll, askForParent = true)

    return result
  } catch (error: Exception) {
    if (SdkLogger.loggingEnabled) error.printStackTrace()

    return null
  }
}

/**
 * The strategies run in a fixed order: content description when byAccessibilityId is set (its
 * answer is final, even when null), then resource id unless skipId, then the class search.
 * askForParent only feeds strictText; scroll narrows what findById and findByType accept.
 */
private fun findViewFromDescriptor(
  anchor: WeakReference<View>,
  liveWrapper: ElementWrapper,
  scroll: Boolean,
  askForParent: Boolean,
): View? {
  try {
    val element = liveWrapper.source ?: return null
    anchor.get() ?: return null
    val descriptor = element.descriptor
    val text = element.elementText

    val skipId = descriptor.skipId
    val useAccessibilityId = descriptor.byAccessibilityId
    val strictText = askForParent || descriptor.forceStrict
    val anyClass = descriptor.anyClass
    // An empty pattern becomes null, so the regex checks further down are skipped.
    val pattern = descriptor.pattern.takeUnless(String::isEmpty)

    val context = RenderContext(text, skipId, useAccessibilityId, strictText, anyClass, pattern)

    if (useAccessibilityId) {
      return findByAccessibilityId(anchor, element)
    }

    if (!skipId) {
      val byId = findById(anchor, element, context, scroll)

      // A NullViewListener means not found by id and falls through to the class search. A
      // ViewDetachListener ends the search even when it holds null, which findById returns when
      // the anchor was cleared.
      if (byId is ViewDetachListener) {
        return byId.view
      }
    }

    return findByType(anchor, element, context, scroll)
  } catch (error: Exception) {
    SdkLogger.remoteLogger.findElementError(error.message)

    return null
  }
}

/**
 * A plain descriptor search runs first. For a RecyclerView the hit is lifted to its item view,
 * which must be visible and, for position-only descriptions, laid out at the recorded position.
 * Failing that, AdapterView and RecyclerView containers look up the child at viewPositionInList.
 * Any other container, or a negative position, gives null.
 */
private fun findViewInContainer(
  liveWrapper: ElementWrapper,
  desc: ElementDescription,
  parentView: View,
  scroll: Boolean,
  askForParent: Boolean,
): View? {
  // scroll = true makes findById check every view that shares the id and makes findByType accept
  // only a single candidate, so an ambiguous hit in the container gives null instead of a nearest
  // guess.
  var result = findViewFromDescriptor(WeakReference(parentView), liveWrapper, scroll = true, askForParent = false)

  if (result != null && parentView is RecyclerView) {
    // If parent view is RecyclerView, the result should be the result item. Ensure that this is the case.

    var view: View = result

    while (view.parent != null && view.parent != parentView) {
      @Suppress("UNCHECKED_CAST")
      view = view.parent as View
    }

    if (tryScrollIntoRecycler(view, parentView, scroll)) {
      val targetPosition = desc.viewPositionInList
      // Position is checked only when nothing else identifies the step: no usable id, no
      // accessibility id, no pattern, and no text unless forceStrict is set. Example: a cell
      // recorded at position 3 whose item view now reports layout position 7 is dropped, and the
      // position lookup below runs.
      val enableStaleViewFix = targetPosition >= 0 &&
        (desc.id <= 0 || desc.descriptor.skipId) &&
        desc.accessibilityId.isNullOrEmpty() &&
        desc.descriptor.pattern.isEmpty() &&
        (desc.elementText.isNullOrEmpty() || desc.descriptor.forceStrict)

      if (enableStaleViewFix) {
        val finalViewPos = parentView.getChildLayoutPosition(view)

        if (finalViewPos != targetPosition) {
          SdkLogger.remoteLogger.findElementInfo("FE: cell is at position $finalViewPos, step was captured at $targetPosition")

          result = null
        }
      }
    } else {
      result = null
    }
  }

  if (result != null) {
    return result
  }

  val parentViewGroup = parentView as ViewGroup
  val targetPosition = desc.viewPositionInList

  if (targetPosition < 0) {
    // Not within position-based container.
    return null
  }

  // If parent view is Picker, it's children are the values, try to select the right one.
  if (parentViewGroup is AdapterView<*>) {
    val child = findAdapterChild(parentViewGroup, targetPosition, scroll)

    return findViewFromDescriptor(WeakReference(child), liveWrapper, scroll = false, askForParent)
  }

  // Try to access RecyclerView internal method.
  if (parentViewGroup is RecyclerView) {
    val recyclerView = parentViewGroup
    var cellRef_ = WeakReference<View>(null)
    var error: Exception? = null

    // findViewHolderForAdapterPosition gives null when that position is not laid out. If it
    // throws, the position is used as a child index instead, but only when it is below childCount.
    try {
      val holder = recyclerView.findViewHolderForAdapterPosition(targetPosition)
      cellRef_ = WeakReference(holder?.itemView)
    } catch (t: Throwable) {
      try {
        if (targetPosition < recyclerView.childCount) {
          cellRef_ = WeakReference(recyclerView.getChildAt(targetPosition))
        }
      } catch (error_: Exception) {
        error = error_
      }
    }

    if (error == null) {
      try {
        // A visible cell is searched directly. Otherwise, with scroll set, a throttled scroll
        // toward the position is posted and this call still returns null.
        if (tryScrollIntoRecycler(cellRef_.get(), recyclerView, scroll)) {
          return findViewFromDescriptor(cellRef_, liveWrapper, scroll = false, askForParent)
        } else if (scroll) {
          scrollToPosition(recyclerView, targetPosition)
        }
      } catch (error_: Exception) {
        error = error_
      }
    }

    error?.let {
      SdkLogger.remoteLogger.findElementError("Error while trying to access RecyclerView via Reflection. error: %s", it.message)
    }

    return null
  }

  return null
}

private fun findByAccessibilityId(
  anchor: WeakReference<View>,
  desc: ElementDescription,
): View? {
  SdkLogger.remoteLogger.findElementInfo("FE: Trying to find by accessibility id..")

  val accId = desc.accessibilityId

  if (accId != null && accId.isNotEmpty() && anchor.get() != null) {
    findByContentDescription(anchor, accId)?.let { result ->
      SdkLogger.remoteLogger.findElementInfo("FE: Found by accessibility id!")

      return result
    }
  }

  SdkLogger.remoteLogger.findElementInfo("FE: Failed to find by accessibility id")

  return null
}

/**
 * Returns NullViewListener for a miss and ViewDetachListener for a hit, and a recorded id of -1 is
 * an immediate miss. If findViewById fails and an idName was recorded, the name is resolved
 * against the current activity's resources, then the system resources, and the search runs again
 * when that yields a different id. The hit then goes through a uniqueness check, a path
 * refinement, and a final class and pattern gate.
 */
private fun findById(
  anchor: WeakReference<View>,
  desc: ElementDescription,
  context: RenderContext,
  scroll: Boolean,
): DrawableLoader {
  SdkLogger.remoteLogger.findElementInfo("FE: Trying to find by id..")

  if (desc.id == -1) return NullViewListener.instance

  if (anchor.get() == null) return ViewDetachListener(null)

  // Try findViewById first.
  var result: View? = anchor.get()?.findViewById(desc.id)

  if (result == null && desc.idName != null) {
    AppInspector.instance?.findCurrentActivity()?.let { current ->
      var actualId = -1

      desc.idName?.let { idName ->
        try {
          // getIdentifier returns 0 for an unknown name, which triggers the system lookup. An
          // exception leaves -1, so no second search happens.
          actualId = current.resources.getIdentifier(idName, "id", current.packageName)

          if (actualId == 0) {
            actualId = try {
              Resources.getSystem().getIdentifier(idName, "id", current.packageName)
            } catch (error: Exception) {
              0
            }
          }
        } catch (error: Exception) {
          actualId = -1
        }
      }

      if (actualId != -1 && actualId != desc.id) {
        SdkLogger.remoteLogger.findElementInfo("FE: Trying to find by idName..")

        result = anchor.get()?.findViewById(actualId)
      }
    }
  }

  if (result == null) {
    return NullViewListener.instance
  }

  // This check runs when scrolling or when the hit is not visible on screen. With scroll off and
  // at most one view carrying the id, UniqueIdMatch falls through to the path step below.
  if (scroll || !isVisibleOnScreen(result, scroll = false, askForParent = false)) {
    val allById = findAllById(anchor, result.id)

    val singleMatch = when {
      allById.size <= 1 && !scroll -> UniqueIdMatch.instance

      else -> allById.let { candidates ->
        val list = ArrayList<WeakReference<View>>()

        candidates.forEach { candidate ->
          val matchesId = if (context.skipId || matchesDescriptor(candidate, context, matchText = true)) {
            when {
              context.anyClass -> true

              else -> {
                val candidateClass = candidate.get()?.javaClass
                val canonicalName = candidateClass?.canonicalName ?: candidateClass?.name ?: ""

                canonicalName.equals(desc.elementClass, ignoreCase = true)
              }
            }
          } else {
            false
          }

          if (matchesId) {
            list.add(candidate)
          }
        }

        // Example: three views share the id and only one has the recorded text and class, so that
        // one is returned at once. Zero or two survivors give the ambiguous marker, which becomes
        // a miss.
        if (list.size == 1) ViewWrapper(list[0].get()) else AutostartController.ambiguous
      }
    }

    when (singleMatch) {
      is ViewWrapper -> return ViewDetachListener(singleMatch.view)

      AutostartController.ambiguous -> return NullViewListener.instance // This is probably a concealed view or something with ambiguous id.

      else -> {}
    }
  }

  // Starting from the second-last node and moving up, the first node with an id is looked up, and
  // the recorded child indexes below it are followed. Example: with five nodes and node 2 carrying
  // an id, the walk applies indexes[3] and then indexes[4]. Only that one node is tried, and the
  // view it reaches replaces the hit only when it has the same id.
  val xpath = desc.elementXpath

  if (xpath != null && xpath.nodes.size > 1) {
    try {
      val nodes = xpath.nodes
      val indexes = xpath.indexPath

      // Starting from second last element in the hierarchy, check if it has an id.
      for (i in nodes.size - 2 downTo 0) {
        if (nodes[i].id != -1) {
          // Find that node in activity and get it.

          var element: View? = anchor.get()?.findViewById(nodes[i].id)

          // Iterate through descendants to reach the expected result.

          for (k in (i + 1) until indexes.size) {
            if (element is ViewGroup) {
              element = element.getChildAt(indexes[k])
            }
          }

          if (element != null) {
            if (element.id == result!!.id) {
              result = element
            }
          }

          break
        }
      }
    } catch (error: Exception) {
      SdkLogger.remoteLogger.findElementError(error.message)
    }
  }

  // The class must match, ignoring case, unless anyClass is set. A pattern, if present, must match
  // the whole accumulated text; a bad regex is logged and counts as a miss.
  val resultClass = result!!.javaClass
  val resultClassName = resultClass.canonicalName ?: resultClass.name

  if (context.anyClass || resultClassName.equals(desc.elementClass, ignoreCase = true)) {
    val pattern = context.pattern

    if (pattern != null) {
      val extracted = ViewTextExtractor.extractTextAccumulated(WeakReference(result))

      val matches = if (extracted != null) {
        try {
          Pattern.compile(pattern).matcher(extracted).matches()
        } catch (ex: Exception) {
          SdkLogger.remoteLogger.findElementError(ex.message)

          false
        }
      } else {
        false
      }

      if (!matches) {
        return NullViewListener.instance
      }
    }

    SdkLogger.remoteLogger.findElementInfo("FE: Found by id!")

    return ViewDetachListener(result)
  }

  return NullViewListener.instance
}

/**
 * Each child is compared with accId before its own subtree is searched, and the loop stops at the
 * first hit, so the earliest match in child order wins. The anchor itself is never compared, and a
 * non-ViewGroup anchor gives null.
 */
private fun findByContentDescription(
  anchor: WeakReference<View>,
  accId: String?,
): View? {
  anchor.get() ?: return null

  var result: View? = null

  if (anchor.get() !is ViewGroup) {
    // Not proper parent.
    return null
  }

  val count = (anchor.get() as ViewGroup).childCount

  try {
    // Only if not empty.
    if (!TextUtils.isEmpty(accId)) {
      for (i in 0 until count) {
        if (result != null) {
          break
        }

        val item = anchor.get() ?: return null

        if (item is ViewGroup) {
          val child: View = (anchor.get() as ViewGroup).getChildAt(i)

          val contentDescription = when {
            child.contentDescription != null -> child.contentDescription.toString()
            else -> null
          }

          if (accId == contentDescription) {
            result = child

            // Found by accessibility id!

            break
          }

          // Recursively search the child group.

          if (child is ViewGroup) {
            result = findByContentDescription(WeakReference(child), accId)
          }
        }
      }
    }
  } catch (error: Exception) {
    SdkLogger.remoteLogger.findElementError("Failed to find element by accessibility Id ${error.message}")
  }

  return result
}

/**
 * Collects the views with the recorded class name (any class when anyClass is set) and filters
 * them by text unless skipId is set. A single survivor is returned, several are ranked by path
 * similarity, and none gives null.
 */
private fun findByType(
  anchor: WeakReference<View>,
  desc: ElementDescription,
  context: RenderContext,
  scroll: Boolean,
): View? {
  SdkLogger.remoteLogger.findElementInfo("FE: Trying to find by type..")

  if (anchor.get() == null) {
    return null
  }

  var result: View? = null

  var resultList = findAllByClassName(anchor, if (context.anyClass) null else desc.elementClass)

  if (!context.skipId) {
    // With matchText = false, a description that has neither text nor pattern rejects every
    // candidate here, so in that case only skipId lets this search find anything.
    resultList = resultList.let { source ->
      val list = ArrayList<WeakReference<View>>()

      source.forEach { ref ->
        if (matchesDescriptor(ref, context, matchText = false)) {
          list.add(ref)
        }
      }

      list
    }
  }

  if (scroll && resultList.size != 1) {
    return null
  }

  if (resultList.size == 1) {
    SdkLogger.remoteLogger.findElementInfo("FE: Found by type, one element: ${resultList[0].get()}")

    return resultList[0].get()
  }

  // Ranking needs a recorded path; without elementXpath, several matches give null. Each
  // candidate's path up to its topmost ViewGroup ancestor is rebuilt. Candidates that are laid
  // out, shown and VISIBLE, with a depth within 5 of the recorded one, are scored by the
  // Levenshtein distance between path strings.
  if (resultList.size > 1) {
    desc.elementXpath?.let { elXpath ->
      SdkLogger.remoteLogger.findElementInfo("FE: Found by type number of elements: $resultList")

      var distance = -1
      val pathString = elXpath.toPathString()

      resultList.forEach { listResult ->
        val candidate = listResult.get() ?: return@forEach
        var child: View? = candidate
        var parent = child?.parent as ViewGroup?
        val nodeList = ArrayList<PathNode>()
        val indexes = ArrayList<Int>()

        while (child != null && parent != null) {
          var canonicalName: String
          val childId = child.id

          run {
            val klass = child!!.javaClass

            canonicalName = when {
              klass.canonicalName != null -> klass.canonicalName

              else -> klass.name
            }
          }

          // Counts earlier siblings of the same class, ignoring case. Example: children [TextView,
          // Button, TextView(candidate)] give nthChild 1, while the raw index stored in indexes is
          // 2.
          var nthChild = 0

          for (i in 0 until parent.childCount) {
            if (parent.getChildAt(i) === child) {
              break
            }

            val childClass = parent.getChildAt(i).javaClass

            val childCanonicalName = when {
              childClass.canonicalName != null -> childClass.canonicalName

              else -> childClass.name
            }

            if (childCanonicalName.equals(canonicalName, ignoreCase = true)) {
              nthChild++
            }
          }

          nodeList.add(0, PathNode(childId, nthChild, canonicalName))
          indexes.add(0, parent.indexOfChild(child))

          // The climb stops below the first ancestor whose parent is not a ViewGroup, so that top
          // group gets no node of its own.
          if (parent.parent != null && parent.parent is ViewGroup) {
            child = parent
            parent = parent.parent as ViewGroup?
          } else {
            break
          }
        }

        val nodePath = NodePath(nodeList, indexes).apply {
          this.strictNodeMatch = context.anyClass
        }

        val diffLength = Math.abs(nodePath.indexPath.size - elXpath.indexPath.size)

        if (diffLength <= 5) {
          if (candidate.width > 0 && candidate.height > 0 && candidate.isShown &&
            candidate.visibility == View.VISIBLE
          ) {
            val newPathString = nodePath.toPathString()
            val newDistance = ViewHelper.levenshteinDistance(newPathString, pathString)

            // The `<=` lets a later candidate win a tie: distances 4, 2, 2 pick the third
            // candidate.
            if (distance == -1 || newDistance <= distance) {
              distance = newDistance
              result = candidate
            }
          }
        }
      }
    }
  }

  return result
}

/**
 * Preorder collection of the anchor and its descendants whose canonical (or binary) class name
 * equals className exactly, case included. A null className collects every view. An exception is
 * logged, and the views found so far are returned.
 */
private fun findAllByClassName(
  anchor: WeakReference<View>,
  className: String?,
): ArrayList<WeakReference<View>> {
  val result = ArrayList<WeakReference<View>>()

  if (anchor.get() == null) {
    return result
  }

  try {
    val klass = anchor.get()!!.javaClass
    val anchorClassName = klass.canonicalName ?: klass.name

    if (className == null || anchorClassName == className) {
      result.add(anchor)
    }

    if (anchor.get() is ViewGroup) {
      val count = (anchor.get() as ViewGroup).childCount

      for (i in 0 until count) {
        val item = anchor.get() ?: return result

        if (item is ViewGroup) {
          val child: View = (anchor.get() as ViewGroup).getChildAt(i)

          if (child is ViewGroup) {
            result.addAll(findAllByClassName(WeakReference(child), className))
          } else {
            val childClass = child.javaClass

            val childClassName = when {
              childClass.canonicalName != null -> childClass.canonicalName

              else -> childClass.name
            }

            if (className == null || childClassName == className) {
              result.add(WeakReference(child))
            }
          }
        }
      }
    }
  } catch (error: Exception) {
    SdkLogger.remoteLogger.findElementError(error.message)
  }

  return result
}

/**
 * Same walk as findAllByClassName, but matching on id. A non-ViewGroup anchor throws at the cast
 * below, and the catch keeps the anchor in the result if its id matched.
 */
private fun findAllById(
  anchor: WeakReference<View>,
  id: Int,
): ArrayList<WeakReference<View>> {
  val result = ArrayList<WeakReference<View>>()

  if (anchor.get() == null) {
    return result
  }

  try {
    val viewId = anchor.get()!!.id

    if (viewId == id) {
      result.add(anchor)
    }

    val count = (anchor.get() as ViewGroup).childCount

    for (i in 0 until count) {
      val item = anchor.get() ?: return result

      if (item is ViewGroup) {
        val child: View = (anchor.get() as ViewGroup).getChildAt(i)

        if (child is ViewGroup) {
          result.addAll(findAllById(WeakReference(child), id))
        } else {
          val childId = child.id

          if (childId == id) {
            result.add(WeakReference(child))
          }
        }
      }
    }
  } catch (error: Exception) {
    SdkLogger.remoteLogger.findElementError(error.message)
  }

  return result
}

/**
 * A pattern, when set, decides alone: the accumulated text must match the whole regex, and missing
 * text or a bad regex gives false. Otherwise the recorded text must equal the extracted text
 * exactly. With no recorded text the answer is matchText, so callers choose whether a text-less
 * description accepts everything or nothing.
 */
private fun matchesDescriptor(
  anchor: WeakReference<View>,
  context: RenderContext,
  matchText: Boolean,
): Boolean {
  val pattern = context.pattern

  if (pattern != null) {
    val extracted = ViewTextExtractor.extractTextAccumulated(anchor) ?: return false

    return try {
      val p = Pattern.compile(pattern)
      val m = p.matcher(extracted)

      m.matches()
    } catch (ex: Exception) {
      SdkLogger.remoteLogger.findElementError(ex.message)

      false
    }
  }

  val extracted = ViewTextExtractor.extractTextRecursive(anchor)

  val text = context.text ?: return matchText

  return text == extracted
}

/**
 * Finds the nearest CoordinatorLayout ancestor and its first direct AppBarLayout child, collapses
 * that bar, then centers view inside the nested scroll view. Failures are logged.
 */
@Suppress("UNCHECKED_CAST")
private fun collapseAppBarIfNeeded(
  nestedScroll: View,
  view: View,
) {
  try {
    // Find the nearest parent CoordinatorLayout
    var coordinatorLayout: ViewGroup? = null
    var parent = nestedScroll.parent

    while (parent != null) {
      if (parent is CoordinatorLayout) {
        coordinatorLayout = parent
        break
      }
      parent = parent.parent
    }

    var appBarLayout: AppBarLayout? = null

    coordinatorLayout?.let { coordinator ->
      try {
        for (i in 0 until coordinator.childCount) {
          val child = coordinator.getChildAt(i)

          if (child is AppBarLayout) {
            appBarLayout = child
            break
          }
        }
      } catch (error: Throwable) {
        SdkLogger.remoteLogger.findElementError(error.message)
      }
    }

    // Collapse AppBarLayout (this is async).
    appBarLayout?.let { appBar ->
      collapseAppBarViaReflection(nestedScroll, appBar, coordinatorLayout)
    }

    // Center view
    centerViewInGroup(nestedScroll as ViewGroup, view)
  } catch (error: Throwable) {
    SdkLogger.remoteLogger.findElementError(error.message)
  }
}

/**
 * Reaches the bar's behavior through its layout params and posts onNestedPreScroll with dy = 1000
 * to the main looper, for the behavior to consume by collapsing the bar. collapseAppBarLater runs
 * afterwards whether or not the reflective path worked.
 */
private fun collapseAppBarViaReflection(
  nestedScroll: View,
  appBarLayout: View,
  coordinatorLayout: ViewGroup?,
) {
  try {
    if (coordinatorLayout != null && appBarLayout is AppBarLayout) {
      val method = appBarLayout.javaClass.getMethod("getLayoutParams")
      method.isAccessible = true
      val layoutParams = method.invoke(appBarLayout)

      if (layoutParams != null) {
        val getBehavior = layoutParams.javaClass.getMethod("getBehavior")
        getBehavior.isAccessible = true
        val behavior = getBehavior.invoke(layoutParams)

        if (behavior != null) {
          // Collapse the AppBarLayout by invoking onNestedPreScroll using reflection.
          val onNestedPreScroll = behavior.javaClass.getMethod("onNestedPreScroll", coordinatorLayout.javaClass, View::class.java, View::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, IntArray::class.java)
          onNestedPreScroll.isAccessible = true

          Handler(Looper.getMainLooper()).post {
            invokeNestedPreScroll(onNestedPreScroll, behavior, coordinatorLayout, appBarLayout, nestedScroll)
          }
        }
      }
    }
  } catch (exception: Exception) {
    SdkLogger.remoteLogger.findElementInfo("handleAppBarLayoutCollapseUsingReflection Exception: $exception")
  }

  with(ViewHelper) { appBarLayout.collapseAppBarLater() }
}

private fun invokeNestedPreScroll(
  method: Method,
  behavior: Any,
  coordinatorLayout: ViewGroup,
  appBarLayout: View,
  nestedScroll: View,
) {
  try {
    method.invoke(behavior, coordinatorLayout, appBarLayout, nestedScroll, 0, 1000, IntArray(2))
  } catch (t: Throwable) {
    SdkLogger.remoteLogger.findElementInfo("handleAppBarLayoutCollapseUsingReflection Exception: $t")
  }
}

/**
 * Throttled per scroll container, so repeat requests for the same group within 350 ms are dropped.
 * The work runs later on the main looper.
 */
private fun centerViewInGroup(viewGroup: ViewGroup, targetView: View) {
  invokeThrottled(block = { futureView ->
    scrollGroupToCenter(viewGroup, targetView, futureView)
  }, targetView = viewGroup)
}

/**
 * Adds the left and top of each parent between targetView and viewGroup to get content
 * coordinates, then subtracts half of the free space to center the target. Example: a content top
 * of 1200, a target height of 100 and a group height of 800 give y = 1200 - 350 = 850. Only
 * ScrollView and NestedScrollView (vertical) and HorizontalScrollView (horizontal) are moved.
 */
private fun scrollGroupToCenter(viewGroup: ViewGroup, targetView: View, futureView: View) {
  val point = Point(targetView.left, targetView.top)
  var error: Exception? = null
  var success = false

  try {
    var group: ViewGroup = targetView.parent as ViewGroup

    while (group !== viewGroup) {
      point.x += group.left
      point.y += group.top
      group = group.parent as ViewGroup
    }

    point.x -= (viewGroup.width - targetView.width) / 2
    point.y -= (viewGroup.height - targetView.height) / 2

    success = true
  } catch (exception: Exception) {
    error = exception
  }

  if (!success) {
    SdkLogger.remoteLogger.findElementError(error?.message)
  }

  when {
    viewGroup is ScrollView -> {
      viewGroup.scrollTo(0, point.y)
    }

    viewGroup is NestedScrollView -> {
      viewGroup.scrollTo(0, point.y)
    }

    viewGroup is HorizontalScrollView -> {
      viewGroup.scrollTo(point.x, 0)
    }
  }
}

/**
 * Gives null when the activity is not ready, has no root, or throws. Otherwise it gives a
 * WeakViewListener whose view may be null. Dialog steps try the frontmost popup root first and, on
 * a miss, the activity root, unless that is the same root.
 */
private fun findViewInActivity(
  activity: Activity,
  liveWrapper: ElementWrapper,
  scroll: Boolean,
): WeakViewListener? {
  try {
    if (!PopupRoots.isActivityReady(activity)) {
      return null
    }

    SdkLogger.remoteLogger.findElementInfo("FE: using FE with desc: ${liveWrapper.source}")

    var result: View?
    val tryPopupsFirst = liveWrapper.source?.isOnDialog == true
    val usedRoot = PopupRoots.findFrontmostRoot(activity, tryPopupsFirst) ?: return null

    result = findView(WeakReference(usedRoot), liveWrapper, scroll, popupPhase = false)

    if (result == null && tryPopupsFirst && PopupRoots.isPopupRoot(usedRoot)) {
      val useActivity = PopupRoots.findFrontmostRoot(activity, usePopups = false) ?: return WeakViewListener(result, liveWrapper)
      if (useActivity == usedRoot) return WeakViewListener(result, liveWrapper)

      result = findView(WeakReference(useActivity), liveWrapper, scroll, popupPhase = false)
    }

    return WeakViewListener(result, liveWrapper)
  } catch (e: Exception) {
    SdkLogger.remoteLogger.findElementError(e.message)
  }

  return null
}

/**
 * Returns false when there is no cell, or when neither the recycler nor the cell passes
 * isVisibleOnScreen. Without scroll, the answer is then true. With scroll, the cell's clipped
 * width and height are posted as a throttled scroll of the recycler, and true is returned before
 * that scroll runs.
 */
private fun tryScrollIntoRecycler(
  cell: View?,
  recycler: RecyclerView,
  scroll: Boolean,
): Boolean {
  // Check if cell is ready.
  cell ?: return false

  // Validate that it's visible.
  if (!isVisibleOnScreen(recycler, scroll, true) && !isVisibleOnScreen(cell, scroll = false, askForParent = true)) {
    return false
  }

  if (!scroll) {
    return true
  }

  try {
    // Scroll as much as needed in each possible direction.

    val visibleCellCp = Rect()

    try {
      cell.getGlobalVisibleRect(visibleCellCp)
    } catch (error: Exception) {
      SdkLogger.remoteLogger.error(error.message)
    }

    // Example: a cell 200 px tall with 120 px visible gives scrollByY = 80. In a taller recycler,
    // dy is +80 or -80 depending on whether the visible top lies farther from 0 than the visible
    // bottom lies from the recycler height.
    val scrollByX = Math.abs(cell.width - visibleCellCp.width())
    val scrollByY = Math.abs(cell.height - visibleCellCp.height())

    val dx = if (scrollByX > 0 && cell.width < recycler.width) {
      when {
        visibleCellCp.left > Math.abs(visibleCellCp.right - recycler.width) -> scrollByX
        else -> -1 * scrollByX
      }
    } else {
      0
    }

    val dy = if (scrollByY > 0 && cell.height < recycler.height) {
      when {
        visibleCellCp.top > Math.abs(visibleCellCp.bottom - recycler.height) -> scrollByY
        else -> -1 * scrollByY
      }
    } else {
      0
    }

    // A cell larger than the recycler in the clipped dimension can never show fully, so no scroll
    // is requested for it.
    if (scrollByX > 0 && recycler.width >= cell.width || scrollByY > 0 && recycler.height >= cell.height) {
      scrollViewBy(dx, dy, recycler)
    }
  } catch (error: Exception) {
    SdkLogger.remoteLogger.findElementError(error.message)
  }

  // Return true if cell is currently visible.
  return true
}

/**
 * A RecyclerView directly inside a ViewPager2 is the pager's own list, so the current page is set
 * instead, clamped to the last page. Example: with 4 pages, position 6 becomes 3. Both paths are
 * throttled per target and posted.
 */
private fun scrollToPosition(recyclerView: RecyclerView, position: Int) {
  val parent = recyclerView.parent

  if (parent is ViewPager2) {
    val pager = parent
    val count = pager.adapter?.itemCount ?: 0
    val target = when {
      count > 0 -> position.coerceAtMost(count - 1)
      else -> position
    }

    if (pager.currentItem == target) {
      // Already there.
      return
    }

    invokeThrottled(block = { itemView ->
      setPagerItem(pager, target, itemView)
    }, targetView = pager)

    return
  }

  invokeThrottled(block = { itemView ->
    scrollRecyclerToPosition(recyclerView, position, itemView)
  }, targetView = recyclerView)
}

private fun scrollRecyclerToPosition(recyclerView: RecyclerView, position: Int, @Suppress("UNUSED_PARAMETER") itemView: View) {
  with(ViewHelper) { recyclerView.postSmoothScroll(position) }
}

/**
 * Checked again because the page may change between posting and running.
 */
private fun setPagerItem(viewPager: ViewPager2, position: Int, @Suppress("UNUSED_PARAMETER") targetView: View) {
  if (viewPager.currentItem != position) {
    SdkLogger.remoteLogger.findElementInfo("FE: moving the pager from ${viewPager.currentItem} to $position")

    viewPager.setCurrentItem(position, true)
  }
}

private fun scrollAdapterToPosition(picker: AdapterView<*>, position: Int, @Suppress("UNUSED_PARAMETER") targetView: View) {
  when {
    picker is AbsListView -> {
      picker.smoothScrollToPosition(position)
    }

    else -> {
      picker.setSelection(position)
    }
  }
}

/**
 * The children cover firstVisible..firstVisible + childCount - 1. Example: with firstVisible 10
 * and 5 children, position 12 is child 2. Outside that range, the selected view is used if the
 * position is selected. Otherwise, with scroll set, a throttled scroll is posted and null is
 * returned.
 */
private fun findAdapterChild(picker: AdapterView<*>, position: Int, scroll: Boolean): View? {
  var child: View? = null

  try {
    val firstVisible = picker.firstVisiblePosition
    val lastVisible = firstVisible + picker.childCount - 1

    // Check if within visible range.
    if (position in firstVisible..lastVisible) {
      child = picker.getChildAt(position - firstVisible)
    }

    if (child == null) {
      // Might be selected.
      if (picker.selectedItemPosition == position) {
        child = picker.selectedView
      } else if (scroll) {
        invokeThrottled(block = { targetView ->
          scrollAdapterToPosition(picker, position, targetView)
        }, targetView = picker)
      }
    }
  } catch (error: Exception) {
    SdkLogger.remoteLogger.findElementError(error.message)
  }

  return child
}

/**
 * Posts block to the main looper at most once per 350 ms per target, keyed by identity hash in the
 * shared LruStore cache and held under its lock. Example: a call at 1000 ms posts, one at 1200 ms
 * returns false, and one at 1400 ms posts. When the cache holds 8 entries, the first key it yields
 * is dropped. The timestamp is taken at posting, not when the block runs. Returns true only when
 * it posted.
 */
private fun invokeThrottled(block: (targetView: View) -> Unit, targetView: View): Boolean {
  val timestamp = SystemClock.uptimeMillis()
  val id = System.identityHashCode(targetView)

  synchronized(LruStore.lruCache) {
    val last = LruStore.lruCache[id] ?: 0L

    if (timestamp - last < 350) {
      return false
    }

    if (LruStore.lruCache.size >= 8) {
      LruStore.lruCache.keys.firstOrNull()?.let { first ->
        LruStore.lruCache.remove(first)
      }
    }

    LruStore.lruCache[id] = timestamp
  }

  Handler(Looper.getMainLooper()).post {
    invokeSafely(block, targetView)
  }

  return true
}

/**
 * Catches Throwable, so a failing block is logged instead of escaping the posted runnable.
 */
private fun invokeSafely(block: (targetView: View) -> Unit, targetView: View) {
  try {
    block(targetView)
  } catch (th: Throwable) {
    SdkLogger.remoteLogger.findElementError(th.message)
  }
}

/**
 * Called for its side effect: with scroll = true, isVisibleOnScreen posts ancestor scrolls when
 * the view is clipped or covered. The boolean result is discarded.
 */
private fun ensureVisible(view: View) {
  try {
    isVisibleOnScreen(view, scroll = true, askForParent = false)
  } catch (th: Throwable) {
    SdkLogger.remoteLogger.findElementError(th.message)
  }
}

fun postEnsureVisible(view: View) {
  Handler(Looper.getMainLooper()).post {
    ensureVisible(view)
  }
}

/**
 * rect is treated as window coordinates further down. An empty rect posts nothing.
 */
fun postScrollToRect(view: View, rect: RectF) {
  if (rect.isEmpty) return

  Handler(Looper.getMainLooper()).post {
    scrollAncestorsToRect(view, rect)
  }
}

/**
 * Stops at the first ancestor that accepted a scroll. Containers that cannot move toward the rect,
 * or that are throttled, are passed over.
 */
private fun scrollAncestorsToRect(view: View, rect: RectF) {
  try {
    var parent: ViewParent? = view.parent

    while (parent is View) {
      if (scrollToRectIfScrollable(parent, rect)) {
        return
      }

      parent = parent.parent
    }
  } catch (throwable: Throwable) {
    SdkLogger.remoteLogger.findElementError(throwable.message)
  }
}

private fun scrollViewBy(dx: Int, dy: Int, targetView: View): Boolean {
  // Returning before invokeThrottled keeps a zero move from stamping the throttle cache.
  if (dx == 0 && dy == 0) return false

  // The offsets go in as (dy, dx), the order of scrollByOffset's parameters. So scrollBy gets
  // horizontal then vertical, and scrollListBy gets the vertical offset.
  return invokeThrottled(
    { view ->
      scrollByOffset(dy, dx, view)
    },
    targetView,
  )
}

/**
 * AbsListView takes only the vertical offset, so dx is dropped for it.
 */
private fun scrollByOffset(dy: Int, dx: Int, targetView: View) {
  when {
    targetView is AbsListView -> {
      targetView.scrollListBy(dy)
    }

    else -> {
      targetView.scrollBy(dx, dy)
    }
  }
}

/**
 * Moves the rect's center toward the view's center and returns true only if a scroll was posted.
 * The RecyclerView inside a ViewPager2 is skipped, so the walk goes on to the pager's ancestors.
 * Example: a view at window x 0 with width 400 and a rect centered at 350 give dx = 150. An axis
 * that cannot scroll is zeroed, and moves under 2 px on both axes are ignored.
 */
private fun scrollToRectIfScrollable(view: View, rect: RectF): Boolean {
  if (
    view !is ScrollView &&
    view !is HorizontalScrollView &&
    view !is NestedScrollView &&
    view !is AbsListView &&
    !(view is RecyclerView && view.parent !is ViewPager2)
  ) {
    return false
  }

  val loc = IntArray(2)
  view.getLocationInWindow(loc)

  var dx = (rect.centerX() - (loc[0] + view.width / 2f)).toInt()
  var dy = (rect.centerY() - (loc[1] + view.height / 2f)).toInt()

  if (!view.canScrollHorizontally(dx)) dx = 0
  if (!view.canScrollVertically(dy)) dy = 0
  if (Math.abs(dx) < 2 && Math.abs(dy) < 2) return false
  if (!scrollViewBy(dx, dy, view)) return false

  SdkLogger.remoteLogger.findElementInfo(
    "FE: scrolling ${view.javaClass.canonicalName ?: view.javaClass.name} by " +
      "($dx,$dy) toward the element"
  )

  return true
}

/**
 * A laid-out VISIBLE view passes when it has a global visible rect, is clipped by at most 30% on
 * each axis or is at least screen-sized in one dimension, and isCoveredByOtherView returns true.
 * Example: a 100x200 view showing 150 px is clipped by 50, which is within 60, so it passes;
 * showing 100 px, it fails. With scroll set, ancestors are scrolled for a passing view that is
 * clipped yet fits the screen, and for one that fails. Centering is posted, so the answer reflects
 * the layout before it runs.
 */
private fun isVisibleOnScreen(liveView: View?, scroll: Boolean, askForParent: Boolean): Boolean {
  try {
    liveView?.let { view ->
      if (view.width > 0 && view.height > 0 && view.visibility == View.VISIBLE) {
        val visibleCellCp = Rect()
        val rootView = view.rootView
        val sizePoint = PopupRoots.getUsableSize(rootView)
        val isVisible = view.getGlobalVisibleRect(visibleCellCp)
        val scrollByX = Math.abs(view.width - visibleCellCp.width())
        val scrollByY = Math.abs(view.height - visibleCellCp.height())
        val needScroll = scrollByX != 0 && sizePoint.x >= view.width || scrollByY != 0 && sizePoint.y >= view.height

        val isValid = isVisible && (scrollByY <= view.height * .3f && scrollByX <= view.width * .3f || sizePoint.x <= view.width || sizePoint.y <= view.height)
        val isPartialVisible = isValid && isCoveredByOtherView(askForParent, rootView, view)

        if (isValid && isPartialVisible) {
          if (scroll && needScroll) {
            scrollParents(view)
          }

          return true
        } else if (scroll) {
          try {
            scrollParents(view)
          } catch (error: Exception) {
            SdkLogger.remoteLogger.findElementError("Crashed while tyring to scroll. error: %s", error.message)
          }
        }
      }
    }
  } catch (error: Exception) {
    SdkLogger.remoteLogger.findElementError(error.message)
  }

  return false
}

/**
 * Returns true, which accepts the view, whenever an overlay or popup is showing or askForParent is
 * false. Otherwise the views on top within the target's visible rect are sorted by
 * ElevationComparator, and the last one must share the target's id or satisfy
 * PopupRoots.isDescendant. No such view, or an exception, gives false.
 */
private fun isCoveredByOtherView(askForParent: Boolean, rootView: View?, view: View): Boolean {
  if (PopupRoots.findOverlayView() != null || PopupRoots.findActivePopupView() != null) {
    return true
  }
  if (!askForParent) {
    return true
  }

  rootView?.let { rootTarget ->
    val targetRef = WeakReference(view)
    val rootRef = WeakReference(rootTarget)

    try {
      val visibleCellCp = Rect()
      val target = targetRef.get()

      if (target != null) {
        target.getGlobalVisibleRect(visibleCellCp)

        val topMostViews = ViewHelper.filterTopmostViews(WeakReference(rootRef.get() as ViewGroup?), visibleCellCp)

        return topMostViews.mapNotNull { it.get() }.sortedWith(ElevationComparator()).lastOrNull()?.let { elementView ->
          elementView.id == targetRef.get()!!.id || PopupRoots.isDescendant(targetRef, WeakReference(elementView))
        } ?: false
      }
    } catch (error: Exception) {
      SdkLogger.remoteLogger.findElementError(error.message)
    }
  }

  return false
}

/**
 * Acts on every matching ancestor up to the root, not just the nearest one. ScrollView and
 * HorizontalScrollView center the view. NestedScrollView also collapses its coordinator's app bar,
 * and a CoordinatorLayout's app bar is collapsed through ViewHelper.
 */
@Suppress("UNCHECKED_CAST")
private fun scrollParents(view: View) {
  try {
    var parent: ViewParent? = view.parent

    while (parent != null) {
      if (parent is ScrollView || parent is HorizontalScrollView) {
        centerViewInGroup(parent as ViewGroup, view)
      }

      if (parent is NestedScrollView) {
        collapseAppBarIfNeeded(parent, view)
      }

      if (parent is CoordinatorLayout) {
        with(ViewHelper) { parent.findAppBar() }?.let { appBarLayout ->
          if (appBarLayout is AppBarLayout) {
            with(ViewHelper) { appBarLayout.collapseAppBarLater() }
          }
        }
      }

      parent = parent.parent
    }
  } catch (t: Throwable) {
    SdkLogger.remoteLogger.findElementError(t.message)
  }
}

/**
 * The finder's entry points for callers that name them through the class (Java among them).
 */
object ViewFinder {
  @JvmStatic
  fun findViewResult(
    activity: WeakReference<Activity>,
    liveWrapper: ElementWrapper,
    scroll: Boolean,
    isPopupStep: Boolean,
  ): WeakViewListener? = app.element.findViewResult(activity, liveWrapper, scroll, isPopupStep)

  @JvmStatic
  fun isVisibleOnScreen(liveView: View?, scroll: Boolean, askForParent: Boolean): Boolean =
    app.element.isVisibleOnScreen(liveView, scroll, askForParent)

  @JvmStatic
  fun postEnsureVisible(view: View) = app.element.postEnsureVisible(view)

  @JvmStatic
  fun postScrollToRect(view: View, rect: RectF) = app.element.postScrollToRect(view, rect)
}
