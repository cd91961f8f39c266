/*
 * Inflates the loading_view layout into a FrameLayout.
 */
package dorrelix.com.view;

import android.content.Context;
import android.widget.FrameLayout;

import dorrelix.com.R;

/** The loading screen that the engine shows while it starts the game: the loading_view layout. */
public class GameLoadingView extends FrameLayout {

    public GameLoadingView(Context context) {
        super(context);
        // With this as the root, the layout's views become children of this FrameLayout.
        inflate(context, R.layout.loading_view, this);
    }
}
