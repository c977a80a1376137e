/*
 * Callback that receives a boolean flag and two lists in one call.
 */
package app.callback;

import java.util.List;

public interface PairListCallback
{
    void onResult(boolean flag, List list0, List list1);
}
