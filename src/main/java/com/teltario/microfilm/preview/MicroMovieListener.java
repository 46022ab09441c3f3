package com.teltario.microfilm.preview;

/**
 * Update messages from the preview surface, the control panel and the theme adapters to their
 * activity: 2 surface size changed, 3 playback finished, 4 theme updated, 5 and 6 pause requests,
 * 7 adapter updated.
 */
public interface MicroMovieListener {
    void doUpdate(int msg);
}
