// Stand-in for Google Cast's MediaTrack: one text, audio or video track of a cast item.
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaTrack {
    private final long id;
    private final int type;
    private String name;
    private String contentId;
    private String language;
    private int subtype;
    private JSONObject customData;

    private MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() { return id; }

    public int getType() { return type; }

    public String getName() { return name; }

    public String getContentId() { return contentId; }

    public String getLanguage() { return language; }

    public int getSubtype() { return subtype; }

    public JSONObject getCustomData() { return customData; }

    public static class Builder {
        private final MediaTrack track;

        /**
         * Any track type and subtype are taken here; the Cast library throws
         * IllegalArgumentException for values it does not know.
         */
        public Builder(long id, int type) { track = new MediaTrack(id, type); }

        public Builder setName(String name) { track.name = name; return this; }

        public Builder setContentId(String contentId) { track.contentId = contentId; return this; }

        public Builder setLanguage(String language) { track.language = language; return this; }

        public Builder setSubtype(int subtype) { track.subtype = subtype; return this; }

        public Builder setCustomData(JSONObject customData) { track.customData = customData; return this; }

        public MediaTrack build() { return track; }
    }
}
