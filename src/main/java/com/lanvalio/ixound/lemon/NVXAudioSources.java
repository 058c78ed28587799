/*
 * Tracks the audio outputs reported for calls and forwards changes to CallManager. Each report is
 * a map holding audio_type, audio_name, audio_id and a linked flag, and a path is identified by
 * its type: updateAudioPath refreshes the matching entry or appends a new one. audioUpdated marks
 * every path dirty. Each accepted update clears that mark on its path and restarts a 500 ms timer
 * on sHandler, and when the timer fires, paths that are still dirty are removed. switchAudio flips
 * which path is linked and returns the id to select.
 */
package com.lanvalio.ixound.lemon;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class NVXAudioSources {
    /**
     * This handler is static, but every constructor call replaces it; the no-argument Handler
     * binds to the Looper of the thread that builds the instance, so that thread must have one.
     */
    static NVXAudioSourcesHandler sHandler;
    private static volatile NVXAudioSources defaultInstance;
    private ArrayList<AudioPath> audioPathArrayList;

    public static NVXAudioSources getDefault() {

        if (defaultInstance == null) {
            synchronized (NVXAudioSources.class) {
                if (defaultInstance == null) {
                    defaultInstance = new NVXAudioSources();
                }
            }
        }
        return defaultInstance;
    }

    public NVXAudioSources() {
        sHandler = new NVXAudioSourcesHandler(this);
        audioPathArrayList = new ArrayList<AudioPath>();
    }


    public static boolean isExplicit() {
        return false;
    }

    public static boolean isEmpty() {
        return getDefault().audioPathArrayList.isEmpty();
    }

    public static boolean isSinglePath() {
        return getDefault().audioPathArrayList.size() == 1;
    }

    public static boolean isMultiplePath() {
        return getDefault().audioPathArrayList.size() > 1;
    }

    public static boolean isSpeakerIcon(String currentAudio) {
        return NVXUtils.safeEquals(currentAudio, "AUDIO_HANDSFREE");
    }

    public int switchAudio() {
        int ret = -1;
        // With exactly two paths, both flags flip and the id of the path that was unlinked is
        // returned: if A is linked and B is not, B's id comes back and B becomes the linked one.
        // If both were unlinked, the id of the later one is returned.
        if (audioPathArrayList.size() == 2) {
            // we only have two possible audio paths
            for (AudioPath path : audioPathArrayList) {
                if (path.linked == false) {
                    ret = path.audioId;
                }
                path.linked = !path.linked;
            }
        } else {
            // otherwise look up the handset and speaker paths
            int initiallyLinkedIndex = -1;
            int swapTargetIndex = -1;
            int i = 0;
            // When several paths share a type, the last one in the list is used.
            for (AudioPath path : audioPathArrayList) {
                if (NVXUtils.safeEquals(path.type, "AUDIO_HANDSET")) {
                    initiallyLinkedIndex = i;
                } else if (NVXUtils.safeEquals(path.type, "AUDIO_HANDSFREE")) {
                    swapTargetIndex = i;
                }
                i++;
            }
            if (initiallyLinkedIndex < 0 || swapTargetIndex < 0) {
                // swap turns handset to speaker or speaker to handset only
                return ret;
            }
            AudioPath swapTarget = audioPathArrayList.get(swapTargetIndex);
            AudioPath initiallyLinked = audioPathArrayList.get(initiallyLinkedIndex);
            // Whatever the flags were before, the two paths end up opposite: the speaker becomes
            // linked if it was not, otherwise the handset does.
            if (swapTarget.linked == false) {
                // swap between handset & speaker
                ret = swapTarget.audioId;
                swapTarget.linked = true;
                initiallyLinked.linked = false;
            } else {
                ret = initiallyLinked.audioId;
                swapTarget.linked = false;
                initiallyLinked.linked = true;
            }
        }
        return ret;
    }

    public void audioUpdated() {
        for (AudioPath path : audioPathArrayList) {
            path.dirty = true;
        }
    }

    public void updateAudioPath(Map<String, String> audio) {
        // The pending sweep is cancelled first, so it fires 500 ms after the latest accepted
        // update; an update that is then ignored still cancels it.
        sHandler.removeMessages(0);
        String type = audio.get("audio_type");

        if (NVXUtils.safeEquals(type, "AUDIO_UNKNOWN") || type == null) {
            return;
        }
        boolean related = false;
        for (AudioPath path : audioPathArrayList) {
            // Only the first path of the same type is refreshed. A newly added path starts with
            // dirty false, so only a later audioUpdated call can mark it for removal.
            if (NVXUtils.safeEquals(path.type, type)) {
                related = true;
                path.fillWithValues(audio);
                path.dirty = false;
                break;
            }
        }
        if (!related) {
            AudioPath path = new AudioPath();
            path.fillWithValues(audio);
            audioPathArrayList.add(path);
        }
        CallManager.getDefault().updateAudioPath(type);
        // Message 0 is the only message used, and handleMessage ignores its content.
        sHandler.sendEmptyMessageDelayed(0, 500);
    }

    private void collectDirtySources() {
        int[] inds = new int[audioPathArrayList.size()];
        int l = 0;
        int i = 0;
        String dirtyType = null;
        for (AudioPath path : audioPathArrayList) {
            if (path.dirty) {
                inds[l++] = i;
                dirtyType = path.type;
            }
            i++;
        }
        if (l > 0) {
            // Removing from the highest stored index down keeps the lower stored indexes valid;
            // for example, dirty paths at 0 and 2 are removed as 2 and then 0.
            for (i = l; i > 0; i--) {
                audioPathArrayList.remove(inds[i - 1]);
            }
            // CallManager is told once, with the type of the last dirty path found.
            CallManager.getDefault().updateAudioPath(dirtyType);
        }
    }

    public void removeVolatileSources() {
        for (AudioPath path : audioPathArrayList) {
            if (NVXUtils.safeEquals(path.type, "AUDIO_HANDSET")) {
                // Returning right after the removal means the for-each iterator never advances
                // over the changed list, which would throw ConcurrentModificationException; only
                // the first handset path is removed.
                audioPathArrayList.remove(path);
                return;
            }
        }
    }


    public void notifyAudio(Map<String, String> audio) {
        String type = audio.get("audio_type");
        // audio_link must hold a decimal integer; a missing or non-numeric value makes parseInt
        // throw.
        int linked = Integer.parseInt(audio.get("audio_link"));
        if (NVXUtils.stringEmpty(type)) {
            CallManager.getDefault().notifyAudio(linked);
        } else {
            CallManager.getDefault().notifyAudio(linked, type);
        }
    }


    private void handleMessage(Message msg) {
        collectDirtySources();
    }

    private class AudioPath {
        public String name;
        public String type;
        public Integer audioId;
        public boolean linked;
        public boolean dirty;

        public boolean isSameType(AudioPath test) {
            return NVXUtils.safeEquals(this.type, test.type);
        }

        public boolean isExplicit() {
            return !NVXUtils.safeEquals(this.type, "AUDIO_HANDSFREE")
                    && !NVXUtils.safeEquals(this.type, "AUDIO_HANDSET");
        }

        public void fillWithValues(Map<String, String> audio) {
            this.name = audio.get("audio_name");
            this.type = audio.get("audio_type");
            this.audioId = NVXUtils.safeParseInt(audio.get("audio_id"));
            this.linked = NVXUtils.booleanValue(audio.get("linked"));
        }


    }

    static class NVXAudioSourcesHandler extends Handler {
        //Using a weak reference means you won't prevent garbage collection
        private final WeakReference<NVXAudioSources> mAudioSources;

        NVXAudioSourcesHandler(NVXAudioSources service) {
            mAudioSources = new WeakReference<NVXAudioSources>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            NVXAudioSources audioSources = mAudioSources.get();
            if (audioSources != null) {
                audioSources.handleMessage(msg);
            }
        }
    }
}
