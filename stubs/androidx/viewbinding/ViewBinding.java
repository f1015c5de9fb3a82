// Stand-in for androidx.viewbinding (not served here): the one method the view-binding classes implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
