/*
 * Builds a horizontal, vertically centred header row from the nice_header layout and shows a title
 * read from the view's XML attributes in its first child TextView. The title can later be changed
 * through setHeaderTitle, which also updates that TextView once it exists.
 */
package dk.quanelio.rejsekort;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NiceHeaderView extends LinearLayout {



    String headerTitle;

    public String getHeaderTitle() {
        return headerTitle;
    }

    /**
     * Called by the constructor before inflation, when there is no child at index 0, so then only
     * the field is set and the constructor copies it into the TextView afterwards.
     */
    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
        TextView textView = (TextView) this.getChildAt(0);
        if (textView != null) {
            textView.setText(getHeaderTitle());
        }
    }

    public NiceHeaderView(Context context, AttributeSet attrs) {

        super(context, attrs);
        // The title is index 0 of the Options styleable; an absent attribute gives null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
        setHeaderTitle(a.getString(0));
        a.recycle();

        // Initialize the custom LinearLayout by inflating the XML file as a layout

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated content is attached to this view, and the lines below assume its first child is
        // a TextView.
        mInflater.inflate(R.layout.nice_header,    // This is your XML layout file.
                this,
                true);
        TextView textView = (TextView) this.getChildAt(0);
        textView.setText(getHeaderTitle());
    }

}
