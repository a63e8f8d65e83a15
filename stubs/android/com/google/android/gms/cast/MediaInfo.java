// Stand-in for Google Cast's MediaInfo: the description of one item that would be cast.
package com.google.android.gms.cast;

import org.json.JSONObject;

import java.util.List;

public final class MediaInfo {
    private final String contentId;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;
    private JSONObject customData;
    private List<MediaTrack> mediaTracks;
    private long streamDuration;

    private MediaInfo(String contentId) { this.contentId = contentId; }

    public String getContentId() { return contentId; }

    public int getStreamType() { return streamType; }

    public String getContentType() { return contentType; }

    public MediaMetadata getMetadata() { return metadata; }

    public JSONObject getCustomData() { return customData; }

    public List<MediaTrack> getMediaTracks() { return mediaTracks; }

    public long getStreamDuration() { return streamDuration; }

    public static class Builder {
        private final MediaInfo info;

        /**
         * Any content id is taken here, null or empty too; the Cast library's builder throws
         * IllegalArgumentException for those.
         */
        public Builder(String contentId) { info = new MediaInfo(contentId); }

        public Builder setStreamType(int streamType) { info.streamType = streamType; return this; }

        public Builder setContentType(String contentType) { info.contentType = contentType; return this; }

        public Builder setMetadata(MediaMetadata metadata) { info.metadata = metadata; return this; }

        public Builder setCustomData(JSONObject customData) { info.customData = customData; return this; }

        public Builder setMediaTracks(List<MediaTrack> mediaTracks) { info.mediaTracks = mediaTracks; return this; }

        public Builder setStreamDuration(long streamDuration) { info.streamDuration = streamDuration; return this; }

        public MediaInfo build() { return info; }
    }
}
