/*
 * Wraps a JavaCV FFmpegFrameRecorder that encodes Android bitmaps as H.264 with YUV420P pixels in
 * a 3gp container. The constructor configures and starts the recorder, so frames can be added
 * right away. addFrame converts each bitmap with AndroidFrameConverter and records it, and close
 * ends the file. Both are synchronized on the instance, so a close cannot fall in the middle of a
 * frame.
 */
package com.fenbetia.earstick.widget.draw;

import android.graphics.Bitmap;

import com.fenbetia.earstick.util.LogUtils;
import com.fenbetia.earstick.util.PreferencesHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;

/**
 * 视频录制器
 * Android 视频流录像,采用Java CV底层
 */

public class VideoRecorder {


    private FFmpegFrameRecorder recorder;
    private AndroidFrameConverter converter;

    public VideoRecorder(String videoFile, int width, int height) throws FrameRecorder.Exception {
        converter = new AndroidFrameConverter();
        recorder = new FFmpegFrameRecorder(videoFile, width, height);
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);//编码格式
        // The rate comes from the "rear_view_info" preferences under "playback_v_fps", with 30
        // when unset.
        int fps = PreferencesHelper.getSharedPreferences("rear_view_info").getInt("playback_v_fps", 30);
        LogUtils.e("录像存的值=" + fps);
        recorder.setFormat("3gp");//封装格式
        // The recorder runs one frame per second below the stored value, so a stored 30 records at
        // 29.
        recorder.setFrameRate(fps-1);
        recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
        recorder.start();

    }



    public synchronized void addFrame(Bitmap bitmap) throws FrameRecorder.Exception {
        recorder.record(converter.convert(bitmap));
    }

    public synchronized void close() throws IOException {
        recorder.close();
    }


    public static byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    public void addFrame(File file) throws FrameRecorder.Exception {
    }
}
