/*
 * Builds the menu header by inflating a layout and styling its background, title, search pill,
 * close button, logo and language selector from a MenuTheme. Pill and close taps go to the
 * constructor callbacks. The language button creates a FilterMenuPopup on first use, keeps it in
 * popup and toggles it on later taps. A status-bar insets listener adds the top inset onto the
 * background's XML padding, attaching requests insets so that listener runs, and detaching
 * dismisses and drops any popup.
 */
package app.menu

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.ImageViewCompat
import app.image.ImageLoader
import app.util2.LocaleResources
import com.synotor.sdk.R

/**
 * Header view used by MenuView and SearchView.
 */
@SuppressLint("ViewConstructor")
class MenuHeaderView(
    context: Context,
    private val theme: MenuTheme,
    var languageData: LanguageSelection?,
    private val onPillTap: () -> Unit,
    private val onCloseTap: () -> Unit,
) : LinearLayout(context) {

    private val headerBg: FrameLayout
    @JvmField val logo: ImageView
    private val languageContainer: LinearLayout
    private val languageText: TextView
    private val languageIcon: ImageView
    private val searchPill: CardView

    /**
     * Created on the first language tap and reused; cleared when the view detaches.
     */
    var popup: FilterMenuPopup? = null

    init {
        orientation = VERTICAL
        clipChildren = false
        // attachToRoot is true, so the inflated views become children of this LinearLayout and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.view_wm_menu_header, this, true)

        headerBg = findViewById(R.id.wm_menu_header_bg)
        val row: LinearLayout = findViewById(R.id.wm_menu_header_row)
        val logoContainer: FrameLayout = findViewById(R.id.wm_menu_logo_container)
        logo = findViewById(R.id.wm_menu_logo)
        languageContainer = findViewById(R.id.wm_menu_language_container)
        languageText = findViewById(R.id.wm_menu_language_text)
        languageIcon = findViewById(R.id.wm_menu_language)
        val title: TextView = findViewById(R.id.wm_menu_title)
        searchPill = findViewById(R.id.wm_menu_search_pill)
        val searchIcon: ImageView = findViewById(R.id.wm_menu_search_icon)
        val searchHint: TextView = findViewById(R.id.wm_menu_search_hint)
        val headerFont = ResourcesCompat.getFont(context, R.font.proximanova_regular)

        // Only an explicit false drops the GlowDrawable layer; a null branding or null flag keeps
        // it.
        headerBg.background = if (theme.branding?.showHeaderBubbles == false) {
            ColorDrawable(theme.primaryColor)
        } else {
            LayerDrawable(
                arrayOf(ColorDrawable(theme.primaryColor), GlowDrawable())
            )
        }

        title.text = theme.branding?.titleCaption ?: ""
        title.setTypeface(title.typeface, Typeface.BOLD)
        title.setTextColor(theme.primaryTextColor)

        searchPill.setCardBackgroundColor(theme.cardColor)
        // equals on a null String? returns false, so a missing styling option falls back to the
        // 24dp radius.
        val pillRadiusDp =
            if (theme.branding?.stylingOption.equals("advanced", ignoreCase = true)) 8f else 24f
        // Converts dp to pixels, e.g. 24dp at density 2.0 gives a 48px corner radius.
        searchPill.radius = pillRadiusDp * resources.displayMetrics.density
        searchPill.setOnClickListener { onPillTap() }
        searchIcon.setImageResource(R.drawable.ic_search)
        ImageViewCompat.setImageTintList(searchIcon, ColorStateList.valueOf(theme.hintColor))
        searchHint.text = LocaleResources.getLocalizedResources(context)
            .getString(R.string.wm_menu_search_hint)
        searchHint.setTypeface(headerFont, Typeface.NORMAL)
        searchHint.setTextColor(theme.hintColor)

        findViewById<FrameLayout>(R.id.wm_menu_close_container)
            .setOnClickListener { onCloseTap() }

        findViewById<ImageView>(R.id.wm_menu_close).apply {
            setImageResource(R.drawable.ic_wm_close)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(Color.BLACK))
        }

        if (theme.branding?.showLogo == false) {
            logoContainer.visibility = View.GONE
        } else {
            logoContainer.background =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(theme.logoBackgroundColor)
                }
            // The bundled logo shows first with its tint cleared so its own colors are kept; a
            // headerLogoUrl, when present, is then loaded through ImageLoader with a callback
            // built from this view.
            logo.setImageResource(R.drawable.img_synotor_logo)
            ImageViewCompat.setImageTintList(logo, null)
            theme.branding?.headerLogoUrl?.let { ImageLoader.loadImage(getContext(), it, ImageLoadCallback(this)) }
        }

        updateLanguageLabel()
        installInsetListener()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Give ViewCompat.setOnApplyWindowInsetsListener a chance to run
        ViewCompat.requestApplyInsets(this)
    }

    override fun onDetachedFromWindow() {
        // Dismisses any showing popup and clears both references, so the next language tap builds
        // a new FilterMenuPopup.
        popup?.let { p ->
            p.popup?.dismiss()
            p.popup = null
        }
        popup = null
        super.onDetachedFromWindow()
    }

    /**
     * A disabled pill is drawn at half opacity.
     */
    fun setSearchEnabled(enabled: Boolean) {
        searchPill.isEnabled = enabled
        searchPill.alpha = if (enabled) 1f else 0.5f
    }

    /* ----- Language selection ----- */

    /**
     * Toggles the language selection popup when the user taps the language button.
     */
    private fun onLanguageClick(m: LanguageSelection, view: View) {
        // The popup is built with the selection passed on the first tap and reused after that.
        val p = popup ?: FilterMenuPopup(theme, m).also { popup = it }
        // Tapping while shown dismisses and drops the inner popup, so the next tap calls show
        // again.
        if (p.popup?.isShowing == true) {
            p.popup?.dismiss()
            p.popup = null
        } else {
            // Anchor to the language container
            p.show(languageContainer)
        }
    }

    /**
     * Hides the selector unless at least two languages exist, otherwise shows the matching
     * option's displayName, falling back to currentShortName when no option matches, plus a tinted
     * arrow.
     */
    fun updateLanguageLabel() {
        val data = languageData
        if (data == null || data.languages.size < 2) {
            languageContainer.visibility = View.GONE
            return
        }

        languageContainer.visibility = View.VISIBLE
        languageContainer.background = null

        val currentOption = data.languages.firstOrNull { it.shortName == data.currentShortName }

        languageText.text = currentOption?.displayName ?: data.currentShortName

        languageText.setTextColor(theme.primaryTextColor)

        ImageTinter.setTintedImage(languageIcon, R.drawable.ic_wm_arrow_down, theme.primaryTextColor)

        // The listener captures this data snapshot, so a later languageData change takes effect
        // only after calling this method again.
        languageContainer.setOnClickListener { onLanguageClick(data, it) }
    }

    private fun installInsetListener() {
        // Read once so each inset dispatch adds onto the XML padding rather than the previous
        // result, e.g. 8px padding and a 24px status bar give 32px every time.
        val initialPaddingTop = headerBg.paddingTop  // padding from XML before insets
        ViewCompat.setOnApplyWindowInsetsListener(headerBg) { v, insets ->
            val inset = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            v.setPaddingRelative(
                v.paddingStart,
                inset.top + initialPaddingTop,              // add status bar onto initial
                v.paddingEnd,
                v.paddingBottom
            )
            // Returns the insets unchanged rather than consuming them.
            insets
        }
    }
}
