package app.callback;

import java.util.List;

import model.Result;

public interface ListCallback
{
    /**
     * Receives a Result together with a list delivered alongside it.
     */
    void onResult(Result result, List list0);
}
