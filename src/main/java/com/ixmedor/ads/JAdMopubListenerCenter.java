/*
 * Routes MoPub impression and rewarded-video callbacks, which arrive keyed by ad unit ID rather
 * than per ad object, to the matching JAdNodeMopub. One lazily created instance serves as the
 * listener. Each callback looks the node up through JAd.findNodeWithPlacementID, casts it, and
 * forwards the call with the same arguments. Every forward sits in a try block with an empty
 * catch, so a failed lookup, a failed cast or an exception inside the node is dropped without a
 * log.
 */
package com.ixmedor.ads;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;

import java.util.Set;

public class JAdMopubListenerCenter implements ImpressionListener, MoPubRewardedVideoListener {
    /**
     * Created on the first getInstance call and then kept; the private constructor leaves
     * getInstance as the only way to obtain it.
     */
    public static JAdMopubListenerCenter _instance;

    public static JAdMopubListenerCenter getInstance() {
        if(_instance==null){
            _instance=new JAdMopubListenerCenter();
        }

        return _instance;
    }

    private JAdMopubListenerCenter(){
    }

    /**
     * The cast assumes that any node found for a MoPub placement ID is a JAdNodeMopub; any other
     * node type throws ClassCastException here, which the callers catch.
     */
    private JAdNodeMopub findNodeMopubWithPlacementID(String placementID){
        return (JAdNodeMopub)JAd.findNodeWithPlacementID(placementID);
    }

    @Override
    public void onImpression(String placementID, ImpressionData data) {
        try{
            JAdNodeMopub node=findNodeMopubWithPlacementID(placementID);
            // If the lookup yields null, this call throws NullPointerException and the event is
            // lost without a trace.
            node.onImpression(placementID,data);
        }
        catch (Exception ex){}
    }

    @Override
    public void onRewardedVideoLoadSuccess(String placementID) {
        try{
            JAdNodeMopub node=findNodeMopubWithPlacementID(placementID);
            node.onRewardedVideoLoadSuccess(placementID);
        }
        catch (Exception ex){}

    }

    @Override
    public void onRewardedVideoLoadFailure(String placementID, MoPubErrorCode moPubErrorCode) {
        try{
            JAdNodeMopub node=findNodeMopubWithPlacementID(placementID);
            node.onRewardedVideoLoadFailure(placementID,moPubErrorCode);
        }
        catch (Exception ex){}
    }

    @Override
    public void onRewardedVideoStarted(String placementID) {
        try{
            JAdNodeMopub node=findNodeMopubWithPlacementID(placementID);
            node.onRewardedVideoStarted(placementID);
        }
        catch (Exception ex){}
    }

    @Override
    public void onRewardedVideoPlaybackError(String placementID, MoPubErrorCode moPubErrorCode) {
        try{
            JAdNodeMopub node=findNodeMopubWithPlacementID(placementID);
            node.onRewardedVideoPlaybackError(placementID,moPubErrorCode);
        }
        catch (Exception ex){}
    }

    @Override
    public void onRewardedVideoClicked(String placementID) {
        try{
            JAdNodeMopub node=findNodeMopubWithPlacementID(placementID);
            node.onRewardedVideoClicked(placementID);
        }
        catch (Exception ex){}
    }

    @Override
    public void onRewardedVideoClosed(String placementID) {
        try{
            JAdNodeMopub node=findNodeMopubWithPlacementID(placementID);
            node.onRewardedVideoClosed(placementID);
        }
        catch (Exception ex){}
    }

    @Override
    public void onRewardedVideoCompleted(Set<String> set, MoPubReward moPubReward) {
        try {
            // One try block wraps the whole loop, so if one ID in the set fails, the IDs after it
            // get no completion call. The reward argument is not passed on.
            for (String placementID : set) {
                JAdNodeMopub node = findNodeMopubWithPlacementID(placementID);
                node.onRewardedVideoCompleted();
            }
        }catch (Exception ex){}
    }
}
