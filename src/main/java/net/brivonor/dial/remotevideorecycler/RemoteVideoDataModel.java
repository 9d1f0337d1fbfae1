/*
 * Describes one call participant for the video grid: identity, whether the call has video, the
 * WebRTC track to render and the card size. Only the size can change after construction.
 */
package net.brivonor.dial.remotevideorecycler;

import java.math.BigInteger;

import org.webrtc.VideoTrack;

public class RemoteVideoDataModel {
    /**
     * Boxed Boolean, unboxed by the adapter when it binds, so it must not be null there.
     */
    private Boolean isVideoCall;
    private  String displayName;
    private BigInteger feedId;
    private VideoTrack videoTrack;
    private String username;
    private int height, width;


    public RemoteVideoDataModel(String username, String displayName, BigInteger feedId,
                                Boolean isVideoCall, VideoTrack videoTrack, int height, int width) {
        this.username = username;
        this.displayName = displayName;
        this.videoTrack = videoTrack;
        this.isVideoCall = isVideoCall;
        this.feedId = feedId;
        this.height = height;
        this.width = width;
    }

    public String getUsername() { return username; }

    public String getDisplayName() {
        return displayName;
    }

    public BigInteger getFeedId() {
        return feedId;
    }

    public Boolean getIsVideoCall() {
        return isVideoCall;
    }

    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    /**
     * New sizes take effect on the next bind, when the adapter copies them into the card's layout
     * params.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
