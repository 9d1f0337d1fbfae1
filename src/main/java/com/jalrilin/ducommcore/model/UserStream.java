package com.jalrilin.ducommcore.model;

import org.json.JSONObject;
import org.webrtc.VideoTrack;

/**
 * A remote feed's video track with the feed's user info ({username, feedId}).
 */
public class UserStream {
    private final VideoTrack videoTrack;
    private final JSONObject userInfo;

    public UserStream(VideoTrack videoTrack, JSONObject userInfo) {
        this.videoTrack = videoTrack;
        this.userInfo = userInfo;
    }

    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    public JSONObject getUserInfo() {
        return userInfo;
    }
}
