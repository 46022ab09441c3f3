/*
 * Holds one YouTube video's fields as strings plus a list of tags. An object is built from an API
 * Video, from a Parcel, or from a snapshot in shared preferences. The Video constructor replaces
 * each missing value with an empty string, or with "0" for the counts. It takes note either from
 * the caller's string or, for searched videos, by parsing the description.
 * writeToSharedPreferences saves a snapshot on a background thread, and the Context constructor
 * reads it back and then clears the file, so each snapshot can be read only once. The Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.teltario.microfilm.youtube.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.api.services.youtube.model.Video;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class YouTubeVideoData implements Parcelable {
    private String videoId;                 // from 'Video.getId()'
    private String title;                   // from 'Video.getSnippet().getTitle()'
    private String description;             // from 'Video.getSnippet().getDescription()'
    private String viewCount;               // from 'Video.getStatistics().getViewCount()'
    private String likeCount;               // from 'Video.getStatistics().getLikeCount()'
    private String dislikeCount;            // from 'Video.getStatistics().getDislikeCount()'
    private String commentCount;            // from 'Video.getStatistics().getCommentCount()'
    private String thumbnailsUrl;           // from 'Video.getSnippet().getThumbnails().getHigh().getUrl()'
    private String publishedAt;             // from 'Video.getSnippet().getPublishedAt()'
    // format: #type:Theme ,Slideshow, or Videoshow;#name:<name>;#version:<version>;
    // For searched videos it is parsed from the description,
    // like "My MiniMovie - Birthday for reproducing".
    private String note;
    private String channelTitle;            // from 'Video.getSnippet().getChannelTitle()'
    private List<String> tags;              // from 'Video.getSnippet().getTags()'

    /**
     * video itself must not be null; every value read from it is checked for null. The second
     * argument feeds note, not the description field.
     */
    public YouTubeVideoData(final Video video, final String description) {
        if (video.getId() != null) {
            videoId = video.getId();
        } else {
            videoId = "";
        }
        if (video.getSnippet() != null && video.getSnippet().getTitle() != null) {
            title = video.getSnippet().getTitle();
        } else {
            title = "";
        }
        if (video.getSnippet() != null && video.getSnippet().getDescription() != null) {
            this.description = video.getSnippet().getDescription();
        } else {
            this.description = "";
        }
        // --- Missing statistics default to "0"
        if (video.getStatistics() != null && video.getStatistics().getViewCount() != null) {
            viewCount = video.getStatistics().getViewCount().toString();
        } else {
            viewCount = "0";
        }
        if (video.getStatistics() != null && video.getStatistics().getLikeCount() != null) {
            likeCount = video.getStatistics().getLikeCount().toString();
        } else {
            likeCount = "0";
        }
        if (video.getStatistics() != null && video.getStatistics().getDislikeCount() != null) {
            dislikeCount = video.getStatistics().getDislikeCount().toString();
        } else {
            dislikeCount = "0";
        }
        if (video.getStatistics() != null && video.getStatistics().getCommentCount() != null) {
            commentCount = video.getStatistics().getCommentCount().toString();
        } else {
            commentCount = "0";
        }
        if (video.getSnippet() != null && video.getSnippet().getThumbnails() != null
                && video.getSnippet().getThumbnails().getHigh() != null
                && video.getSnippet().getThumbnails().getHigh().getUrl() != null) {
            thumbnailsUrl = video.getSnippet().getThumbnails().getHigh().getUrl();
        } else {
            thumbnailsUrl = "";
        }
        // The published time is kept as the string form of the API's date value.
        if (video.getSnippet() != null && video.getSnippet().getPublishedAt() != null) {
            publishedAt = video.getSnippet().getPublishedAt().toString();
        } else {
            publishedAt = "";
        }
        // A null argument gives an empty note. The marker "searching_videos" makes the description
        // be parsed; any other string becomes the note as it is.
        if (description != null) {
            if (!description.equals("searching_videos")) {
                note = description;
            } else {
                String payload = this.description;
                if (payload != null && !payload.isEmpty()) {
                    // Example: "My MiniMovie - Birthday for reproducing" loses its prefix and
                    // becomes "Birthday for reproducing". indexOf finds " for " at position 8, and
                    // the substring up to it is "Birthday". The note becomes "#type:Theme
                    // ,Slideshow, or Videoshow;#name:Birthday;#version:-1;". replace removes every
                    // copy of the prefix, not just a leading one.
                    if (payload.contains("My MiniMovie - ")) {
                        payload = payload.replace("My MiniMovie - ", "");
                        if (payload.contains(" for ")) {
                            // ex: payload = "Birthday for reproducing"
                            final int position = payload.indexOf(" for ");
                            if (position >= 0) {
                                payload = payload.substring(0, position);       // reserve "Birthday"
                                payload = "#type:Theme ,Slideshow, or Videoshow;#name:" + payload + ";#version:-1;";
                            } else {
                                payload = null;
                            }
                        } else {
                            payload = null;
                        }
                    } else {
                        payload = null;
                    }
                }
                // --- If parsing description's payload failed, set a default payload to its note
                if (payload == null || payload.isEmpty()) {
                    // Used when the description is empty, lacks the prefix, or lacks " for ".
                    payload = "#type:Theme ,Slideshow, or Videoshow;#name:Unknown;#version:-1;";
                }
                note = payload;
            }
        } else {
            note = "";
        }
        if (video.getSnippet() != null && video.getSnippet().getChannelTitle() != null) {
            channelTitle = video.getSnippet().getChannelTitle();
        } else {
            channelTitle = "";
        }
        if (video.getSnippet() != null && video.getSnippet().getTags() != null) {
            tags = video.getSnippet().getTags();
        } else {
            // An empty list, so getTags never has to build one.
            tags = new ArrayList<>();
        }
    }

    /**
     * Keys that are missing come back as empty strings, so the counts here are "" rather than "0".
     * The stored versionCode is not read back. If anything throws, the fields it hadn't reached
     * stay null, and the getters turn those into "".
     */
    public YouTubeVideoData(final Context context) {
        try {
            // --- update all YouTubeVideoData's variables from SharedPreferences
            final SharedPreferences sp = context.getSharedPreferences("youtube_video_sharedpref", Context.MODE_PRIVATE);
            videoId = sp.getString("videoId_key", "");
            title = sp.getString("title_key", "");
            description = sp.getString("description_key", "");
            viewCount = sp.getString("viewCount_key", "");
            likeCount = sp.getString("likeCount_key", "");
            dislikeCount = sp.getString("dislikeCount_key", "");
            commentCount = sp.getString("commentCount_key", "");
            thumbnailsUrl = sp.getString("thumbnailsUrl_key", "");
            publishedAt = sp.getString("publishedAt_key", "");
            note = sp.getString("note_key", "");
            channelTitle = sp.getString("channelTitle_key", "");
            // Tags were stored as a set, so duplicates are already gone and their order is lost.
            tags = new ArrayList<>(sp.getStringSet("tags_key", new HashSet<String>()));
            final SharedPreferences.Editor editor = sp.edit();
            // The whole file is cleared after reading, so a second read in a row gets only empty
            // values.
            editor.clear();
            editor.apply();
            Log.d(TAG, "YouTubeVideoData from SharedPreferences:");
            Log.d(TAG, toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them, or every later field
     * shifts.
     */
    protected YouTubeVideoData(Parcel in) {
        videoId = in.readString();
        title = in.readString();
        description = in.readString();
        viewCount = in.readString();
        likeCount = in.readString();
        dislikeCount = in.readString();
        commentCount = in.readString();
        thumbnailsUrl = in.readString();
        publishedAt = in.readString();
        note = in.readString();
        channelTitle = in.readString();
        tags = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(viewCount);
        dest.writeString(likeCount);
        dest.writeString(dislikeCount);
        dest.writeString(commentCount);
        dest.writeString(thumbnailsUrl);
        dest.writeString(publishedAt);
        dest.writeString(note);
        dest.writeString(channelTitle);
        dest.writeStringList(tags);
    }

    /**
     * Parcelable requires this static CREATOR, which rebuilds each object through the Parcel
     * constructor.
     */
    public static final Creator<YouTubeVideoData> CREATOR = new Creator<YouTubeVideoData>() {
        @Override
        public YouTubeVideoData createFromParcel(Parcel in) {
            return new YouTubeVideoData(in);
        }

        @Override
        public YouTubeVideoData[] newArray(int size) {
            return new YouTubeVideoData[size];
        }
    };

    private static final String TAG = "YouTubeVideoData";

    /**
     * Every getter turns a null field into an empty value, because setters and the Parcel path can
     * leave nulls behind.
     */
    public String getId() {
        return videoId == null ? "" : videoId;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public String getViewCount() {
        return viewCount == null ? "" : viewCount;
    }

    /**
     * A null here is stored as it is; getViewCount then returns "".
     */
    public void setViewCount(final String viewCount) {
        this.viewCount = viewCount;
    }

    public String getLikeCount() {
        return likeCount == null ? "" : likeCount;
    }

    public void setLikeCount(final String likeCount) {
        this.likeCount = likeCount;
    }

    public String getDislikeCount() {
        return dislikeCount == null ? "" : dislikeCount;
    }

    public void setDislikeCount(final String dislikeCount) {
        this.dislikeCount = dislikeCount;
    }

    public String getCommentCount() {
        return commentCount == null ? "" : commentCount;
    }

    public String getThumbnailsUrl() {
        return thumbnailsUrl == null ? "" : thumbnailsUrl;
    }

    public String getPublishedAt() {
        return publishedAt == null ? "" : publishedAt;
    }

    public String getNote() {
        return note == null ? "" : note;
    }

    public String getChannelTitle() {
        return channelTitle == null ? "" : channelTitle;
    }

    /**
     * When tags is set, the list itself is returned, so a caller's edits change this object.
     */
    public List<String> getTags() {
        return tags == null ? new ArrayList<String>() : tags;
    }

    @Override
    public String toString() {
        // Each line is "name = value" built from the getters, so null fields print as empty.
        String result = "";
        result += "videoId = " + getId() + "\n";
        result += "title = " + getTitle() + "\n";
        result += "description = " + getDescription() + "\n";
        result += "viewCount = " + getViewCount() + "\n";
        result += "likeCount = " + getLikeCount() + "\n";
        result += "dislikeCount = " + getDislikeCount() + "\n";
        result += "commentCount = " + getCommentCount() + "\n";
        result += "thumbnailsUrl = " + getThumbnailsUrl() + "\n";
        result += "publishedAt = " + getPublishedAt() + "\n";
        result += "note = " + getNote() + "\n";
        result += "channelTitle = " + getChannelTitle() + "\n";
        result += "tags = " + getTags() + "\n";
        return result;
    }

    /**
     * The version code and the id are read on the calling thread, and a lookup failure there ends
     * the call before any thread starts. The other fields are read through the getters only when
     * the thread runs, so a setter called in between can change what gets saved.
     */
    public void writeToSharedPreferences(final Context context) {
        try {
            final int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            final String videoId = getId();
            final Thread thread = new Thread() {

                @Override
                public void run() {
                    try {
                        // --- function: write YouTubeVideoData's information to SharedPreferences.
                        final SharedPreferences sp = context.getSharedPreferences("youtube_video_sharedpref", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("versionCode_key", versionCode);
                        editor.putString("videoId_key", videoId);
                        editor.putString("title_key", getTitle());
                        editor.putString("description_key", getDescription());
                        editor.putString("viewCount_key", getViewCount());
                        editor.putString("likeCount_key", getLikeCount());
                        editor.putString("dislikeCount_key", getDislikeCount());
                        editor.putString("commentCount_key", getCommentCount());
                        editor.putString("thumbnailsUrl_key", getThumbnailsUrl());
                        editor.putString("publishedAt_key", getPublishedAt());
                        editor.putString("note_key", getNote());
                        editor.putString("channelTitle_key", getChannelTitle());
                        // Storing the tags as a set drops duplicate tags and loses their order.
                        editor.putStringSet("tags_key", new HashSet<>(getTags()));
                        // This overwrites every key of the earlier snapshot, and apply finishes
                        // the disk write asynchronously.
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
