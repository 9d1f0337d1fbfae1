package com.jalrilin.ducommcore.model;

/**
 * Which media a handle sends and receives: a publisher sends, a subscriber receives.
 */
public class DuCommMediaConstraints {
    public boolean sendAudio;
    public boolean sendVideo;
    public boolean receiveAudio;
    public boolean receiveVideo;
}
