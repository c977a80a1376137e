/*
 * Callback that receives an ExplainScope, a list and a boolean flag.
 */
package app.callback;

import java.util.List;

import com.permissionx.guolindev.request.ExplainScope;

public interface FlaggedListCallback
{
    void onResult(ExplainScope result, List list0, boolean z);
}
