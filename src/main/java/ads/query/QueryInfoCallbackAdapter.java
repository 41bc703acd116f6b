/*
 * Bridges the SDK's query-info callback to a QueryInfoResultHandler. The ad unit id given at
 * construction is attached to each success, so the handler knows which request produced the query
 * string.
 */
package ads.query;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

import ads.signal.QueryInfoResultHandler;

/**
 * Wraps the GMA SDK QueryInfoGenerationCallback to forward results to the
 * rest of the adapter.
 */
public class QueryInfoCallbackAdapter extends QueryInfoGenerationCallback {
    private String adUnitId;
    private QueryInfoResultHandler listener;

    public QueryInfoCallbackAdapter(String adUnitId, QueryInfoResultHandler listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    @Override
    public void onFailure(String error) {
        listener.onFailure(error);
    }

    @Override
    public void onSuccess(QueryInfo qInfo) {
        // Passes both the query string and the full QueryInfo object; failures carry only the
        // error text, with no ad unit id.
        listener.onSuccess(adUnitId, qInfo.getQuery(), qInfo);
    }
}
