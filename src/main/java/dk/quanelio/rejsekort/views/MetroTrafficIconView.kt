/*
 * Builds an icon view from the metro_traffic_icon layout, putting the two given strings into its
 * text views and the drawable resource id passed in into its image view, scaled with FIT_CENTER.
 */
package dk.quanelio.rejsekort.views

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import dk.quanelio.rejsekort.R

class MetroTrafficIconView : LinearLayout {
    constructor(context: Context,
                firstText: String,
                secondText: String,
                metroShapeDrawable: Int) : super(context) {
        // Inflation must come first, because the findViewById lookups below search the children it
        // attaches to this view.
        LinearLayout.inflate(context, R.layout.metro_traffic_icon, this)


        val attributes = context.obtainStyledAttributes(R.styleable.MetroTrafficIconView)

        findViewById<TextView>(R.id.firstMetroText).text = firstText
        findViewById<TextView>(R.id.secondMetroText).text = secondText

        findViewById<ImageView>(R.id.metroTrafficIcon)
                .setImageDrawable(context.resources.getDrawable(metroShapeDrawable))

        findViewById<ImageView>(R.id.metroTrafficIcon)
                .scaleType = ImageView.ScaleType.FIT_CENTER

        attributes.recycle()
    }
}
