package app.callback;

import java.util.List;

import model.Response;

public interface ItemCallback
{
    /**
     * Receives a Response together with a list delivered alongside it.
     */
    void onResult(Response response, List list0);
}
