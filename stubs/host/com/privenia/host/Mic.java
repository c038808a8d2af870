// The host's microphone (Robolectric stands in for the device): MediaRecorder records no sound
// here, so on stop it gives the output file the bytes a device would, an AMR-NB file of silence
// as long as the recording took.
package com.privenia.host;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Mic extends ShadowMediaRecorder {
    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long frames = Math.max(1, (System.currentTimeMillis() - started) / 20);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            for (long i = 0; i < frames; i++) {
                out.write(0x3C);
                out.write(new byte[31]);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
