/*
 * Builds the views of an interstitial layout in code rather than from XML. Each internal create
 * function forwards its arguments unchanged to a private builder. Every view gets a generated id
 * and ConstraintLayout params, so callers can add it to a ConstraintLayout and constrain it. The
 * web view and root layout start invisible, and the caller must reveal them.
 */
package ads.interstitial

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import ads.internal.MraidListener
import ads.internal.MraidWebView
import app.ads.R
import device.util.DeviceInfoProvider

internal fun createButton(context: Context, horizontalPadding: Int, verticalPadding: Int) = buildButton(context, horizontalPadding, verticalPadding)

internal fun createImageView(context: Context, size: Int) = buildImageView(context, size)

internal fun createTextView(context: Context, size: Int) = buildTextView(context, size)

/**
 * Any exception from MraidWebView construction reaches callers as WrappedException, so they only
 * need to catch that one type.
 */
@Throws(WrappedException::class)
internal fun createWebView(context: Context, listener: MraidListener) = buildWebView(context, listener)

internal fun createDivider(context: Context, height: Int) = buildDivider(context, height)

internal fun createSpacer(context: Context) = buildSpacer(context)

internal fun createHiddenImageView(context: Context, size: Int) = buildHiddenImageView(context, size)

internal fun createLayout(context: Context) = buildLayout(context)

// ============= PRIVATE BUILDER FUNCTIONS =============

private fun buildButton(context: Context, horizontalPadding: Int, verticalPadding: Int): Button {
    // The generated id lets ConstraintLayout constraints refer to the button. Horizontal padding
    // goes on left and right, vertical on top and bottom.
    return Button(context).apply {
        id = View.generateViewId()
        background = ResourcesCompat.getDrawable(context.resources, R.drawable.button_background, null)
        layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        setTextColor(Color.WHITE)
    }
}

private fun buildImageView(context: Context, size: Int): ImageView {
    return buildStyledImageView(context, R.drawable.image_icon, size)
}

private fun buildTextView(context: Context, size: Int): TextView {
    // A square of size by size pixels, with text centred on the same background drawable as the
    // image controls.
    return TextView(context).apply {
        id = View.generateViewId()
        background = ResourcesCompat.getDrawable(context.resources, R.drawable.control_background, null)
        gravity = Gravity.CENTER
        layoutParams = ConstraintLayout.LayoutParams(size, size)
        setTextColor(Color.WHITE)
    }
}

@Throws(WrappedException::class)
private fun buildWebView(context: Context, listener: MraidListener): MraidWebView {
    return try {
        // Created INVISIBLE and filling its parent; the caller decides when to show it.
        MraidWebView(context, listener).apply {
            visibility = View.INVISIBLE
            layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    } catch (e: Exception) {
        // Wrap any failure while creating the web view
        throw WrappedException(e)
    }
}

// ============= HELPER FUNCTIONS =============

private fun buildStyledImageView(context: Context, resourceId: Int, size: Int): ImageView {
    // Shared by both image builders, which differ only in the drawable and visibility. Each image
    // is a square of the given size.
    return ImageView(context).apply {
        id = View.generateViewId()
        setImageResource(resourceId)
        background = ResourcesCompat.getDrawable(context.resources, R.drawable.control_background, null)
        layoutParams = ConstraintLayout.LayoutParams(size, size)

        // The inset is 5 dp converted to pixels for this device, so it scales with screen density.
        val padding = DeviceInfoProvider.dpToPx(context, 5)
        setPadding(padding, padding, padding, padding)
    }
}

private fun buildDivider(context: Context, height: Int): View {
    return View(context).apply {
        id = View.generateViewId()
        // A width of 0 is MATCH_CONSTRAINT in ConstraintLayout, so the divider spans whatever its
        // horizontal constraints allow, at a fixed height.
        layoutParams = ConstraintLayout.LayoutParams(0, height)
        setBackgroundColor(ResourcesCompat.getColor(context.resources, R.color.divider, null))
    }
}

private fun buildSpacer(context: Context): View {
    return View(context).apply {
        id = View.generateViewId()
        // Both dimensions are 0, so the spacer's size comes entirely from its constraints.
        layoutParams = ConstraintLayout.LayoutParams(0, 0)
        setBackgroundColor(Color.WHITE)
    }
}

private fun buildHiddenImageView(context: Context, size: Int): ImageView {
    return buildStyledImageView(context, R.drawable.hidden_image_icon, size).apply {
        // INVISIBLE keeps the view's space in the layout, unlike GONE, so constraints that anchor
        // on it still hold.
        visibility = View.INVISIBLE
    }
}

private fun buildLayout(context: Context): ConstraintLayout {
    // The root fills its parent with a black background and stays invisible until the caller shows
    // it.
    return ConstraintLayout(context).apply {
        id = View.generateViewId()
        layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setBackgroundColor(Color.BLACK)
        visibility = View.INVISIBLE
    }
}
