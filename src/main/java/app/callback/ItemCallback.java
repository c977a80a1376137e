/*
 * Callback that receives a ForwardScope and a list from a permission request.
 */
package app.callback;

import java.util.List;

import com.permissionx.guolindev.request.ForwardScope;

public interface ItemCallback
{
    void onResult(ForwardScope response, List list0);
}
