// Stand-in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding is not served on Maven
// Central): the one member the hand-written binding classes implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
