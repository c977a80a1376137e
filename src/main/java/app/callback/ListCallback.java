/*
 * Callback that receives an ExplainScope and a list from a permission request.
 */
package app.callback;

import java.util.List;

import com.permissionx.guolindev.request.ExplainScope;

public interface ListCallback
{
    void onResult(ExplainScope result, List list0);
}
