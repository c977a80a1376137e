// Stand-in for AndroidX View Binding's ViewBinding (not served by Maven Central), which PowerMenu's bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {

    View getRoot();
}
