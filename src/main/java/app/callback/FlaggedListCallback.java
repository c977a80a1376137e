package app.callback;

import java.util.List;

import model.Result;

public interface FlaggedListCallback
{
    /**
     * Like ListCallback, with an additional boolean passed alongside the list.
     */
    void onResult(Result result, List list0, boolean z);
}
