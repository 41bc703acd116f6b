/*
 * Requests a signal query from the Google Mobile Ads SDK for one ad unit. The result is routed
 * through a QueryInfoCallbackAdapter into an AdapterSignalWrapper, which holds the shared
 * SignalHolder, the dispatch group and the load callback passed in.
 */
package ads.query;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import ads.signal.AdapterSignalWrapper;
import ads.signal.LoadCallback;
import ads.signal.SignalGeneratorBase;
import ads.signal.SignalHolder;

import com.unity3d.scar.adapter.common.DispatchGroup;

/**
 * Generates Query Info Signals.
 */
public class QueryInfoGenerator extends SignalGeneratorBase {
    private SignalHolder<QueryInfo> holder;

    public QueryInfoGenerator(SignalHolder<QueryInfo> holder) {
        super();
        this.holder = holder;
    }

    @Override
    public void generateQueryInfo(final Context context,
                                  final String adUnitId,
                                  boolean isInterstitial,
                                  DispatchGroup group,
                                  LoadCallback loadCallback) {

        AdRequest request = new AdRequest.Builder().build();
        // Any request that is not interstitial is treated as rewarded; no other format can be
        // chosen here.
        AdFormat format = isInterstitial ? AdFormat.INTERSTITIAL : AdFormat.REWARDED;

        // The result arrives later through the callback chain, not as a return value, so callers
        // learn of completion through the wrapper.
        QueryInfo.generate(context, format, request, new QueryInfoCallbackAdapter(adUnitId, new AdapterSignalWrapper<>(group, holder, loadCallback)));
    }
}
