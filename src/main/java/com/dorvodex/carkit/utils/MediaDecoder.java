/*
 * Wraps two Android MediaCodec decoders. One is an H.264 ("video/avc") decoder that renders frames
 * straight onto a Surface. The other is an AAC ("audio/mp4a-latm") decoder whose decoded bytes go
 * to a static AudioCallBack. Each decoder must be initialised before packets are fed, and each
 * feed call pushes one packet in and then drains only the output that is already ready. The
 * Surface and size from the last successful video init are kept so that startVideoDecode can
 * rebuild the decoder through flushMedia after repeated exceptions.
 */
package com.dorvodex.carkit.utils;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.dorvodex.carkit.SynApplication;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaDecoder {
    private static final String TAG = MediaDecoder.class.getSimpleName();
    private Surface mSurface;
    private MediaCodec mVideoCodec;
    private MediaCodec mAudioCodec;

    private static final boolean CODE_BUG = false;
    private boolean isLive;

    public void setLive(boolean live){
        isLive = live;
    }

    @SuppressLint("NewApi")
    public boolean initVideoDecoder(Surface mSurface,int w,int h) {
        MediaFormat mediaFormat = null;
        byte[] header_sps = null;
        byte[] header_pps = null;
        // On "UAN" devices the format and headers are fixed at 1920x1080, whatever w and h are
        // passed.
        if (SynApplication.S_DEV_VERSION.contains("UAN")){
            mediaFormat = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
            header_sps = new byte[]{0, 0, 0, 1,103,77,0,41,-115,-115,64,60,1,19,-14,
                    -51,-64,64,64,80,0,0,112,-128,0,21,-7,0,64};
            header_pps = new byte[]{0, 0, 0, 1,104,-18,56,-128};
        } else {
            // Other devices always declare 1280x720 in the format but pick headers by the
            // requested size. So 1920x1080 and 1280x720 get different SPS with the same PPS, while
            // 640x480, for example, leaves both headers null.
            mediaFormat = MediaFormat.createVideoFormat("video/avc", 1280, 720);
            if (w== 1920 && h==1080){
                header_sps = new byte[]{0, 0, 0, 1,103,100,0,40,-84,-24,7,-128,34,126,84};
                header_pps = new byte[]{0, 0, 0, 1, 104, -18, 60, 48};
            }else if (w== 1280 && h==720){
                header_sps = new byte[]{0, 0, 0, 1,103,100,0,40,-84,-24,5,0,91,-112};
                header_pps = new byte[]{0, 0, 0, 1, 104, -18, 60, 48};
            }
        }
        // other sizes carry no fixed headers: the decoder takes SPS/PPS from the stream
        if (header_sps != null) {
            // csd-0 and csd-1 are the MediaCodec keys for the AVC SPS and PPS. header_pps is set
            // on every branch that sets header_sps, so neither wrap sees null.
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
        }
        Log.e(TAG,"bearlog init mediacodec !!!!!!!!!!!!!");
        try {
            //surface解码
            mVideoCodec = MediaCodec.createDecoderByType("video/avc");
            if (mSurface != null && mVideoCodec !=null) {
                mVideoCodec.release();
                mVideoCodec = MediaCodec.createDecoderByType("video/avc");
                mVideoCodec.configure(mediaFormat, mSurface, null, 0);
                this.mSurface = mSurface;
                mWidth = w;
                mHeight = h;
                mVideoCodec.start();
            }else {
                mVideoCodec.release();
                mVideoCodec = null;
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    private int mWidth,mHeight;
    @SuppressLint("NewApi")
    public void flushMedia(Surface mSurface,int w,int h){
        if (mVideoCodec !=null){
            Log.e(TAG,"bearlog flushMedia.......");
            releaseVideoDecode();
            initVideoDecoder(mSurface,w,h);
        }
    }

    /**
     * Counts exceptions in startVideoDecode. A successful call does not reset it; only the rebuild
     * after more than 20 does.
     */
    private int exceptionNO = 0;

    @SuppressLint("NewApi")
    public void startVideoDecode(byte[] bytes_pkg, int bytes_len,int getBufmillis){
        try {
            ByteBuffer[] inputBuffers = mVideoCodec.getInputBuffers();
            int inputIndex = mVideoCodec.dequeueInputBuffer(2000000);
            if (inputIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputIndex];
                buffer.clear();
                // The full array is copied, so a packet bigger than the codec buffer throws
                // BufferOverflowException, which the catch below counts.
                buffer.put(bytes_pkg, 0, bytes_pkg.length);

                mVideoCodec.queueInputBuffer(inputIndex, 0, bytes_pkg.length, 0, 0);
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // A zero timeout drains only finished frames. The loop ends on any negative index,
                // such as try-again or format-changed, and later frames come out on later calls.
                int outputIndex = mVideoCodec.dequeueOutputBuffer(bufferInfo, 0);
                while (outputIndex >= 0) {
                    mVideoCodec.releaseOutputBuffer(outputIndex, true);
                    outputIndex = mVideoCodec.dequeueOutputBuffer(bufferInfo, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exceptionNO ++;
            // 连续出错过多时重建解码器
            if(exceptionNO > 20){
                exceptionNO = 0;
                flushMedia(mSurface,mWidth,mHeight);
            }
        }
    }
    @SuppressLint("NewApi")
    public boolean initAudioDecoder() {
        try {
            //配置MediaFormat MediaFormat.MIMETYPE_AUDIO_AAC
            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 32 * 1024);//32kbps
            byte[] aacHeader = new byte[2];
            //UAN :16000
            if (SynApplication.S_DEV_VERSION.contains("UAN")){
                mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 16000);
                aacHeader[0] = 0x14;  //16k
                aacHeader[1] = 0x08;
            } else {
                mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
                mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
                mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, 0);
                aacHeader[0] = 0x15;
                aacHeader[1] = (byte) 0x88;
            }

            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(aacHeader));

            mAudioCodec = MediaCodec.createDecoderByType("audio/mp4a-latm");
            mAudioCodec.configure(mediaFormat, null, null, 0);
            mAudioCodec.start();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static AudioCallBack mAudioCallBack;
    @SuppressLint("NewApi")
    public void startAudioDecode(byte[] bytes_pkg) {
        if (mAudioCodec == null) return;
        try {
            ByteBuffer[] inputBuffers = mAudioCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mAudioCodec.getOutputBuffers();
            int inputBufferId = mAudioCodec.dequeueInputBuffer(3 * 1000);
            if (inputBufferId >= 0) {
                ByteBuffer byteBuffer = inputBuffers[inputBufferId];
                byteBuffer.clear();
                byteBuffer.put(bytes_pkg);
                mAudioCodec.queueInputBuffer(inputBufferId, 0, bytes_pkg.length, 0, 0);
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferId = mAudioCodec.dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferId >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferId];
                // Reads bufferInfo.size bytes from position 0 into a fresh array, so the callback
                // keeps its data after the buffer goes back to the codec.
                outputBuffer.position(0);
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData);
                if(mAudioCallBack !=null){
                    mAudioCallBack.AudioData(outData);
                }
                mAudioCodec.releaseOutputBuffer(outputBufferId, false);
                outputBufferId = mAudioCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public interface AudioCallBack{
        void AudioData(byte[] data);
    }

    @SuppressLint("NewApi")
    public void releaseAudioDecode() {
        if (mAudioCodec != null) {
            try {
                mAudioCodec.stop();
            }catch (IllegalStateException e){
                mAudioCodec.release();
                mAudioCodec = null;
                try {
                    mAudioCodec = MediaCodec.createDecoderByType("audio/mp4a-latm");
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                if (mAudioCodec != null) {
                    mAudioCodec.stop();
                }
            }
            if (mAudioCodec != null) {
                mAudioCodec.release();
            }
            mAudioCodec = null;
        }
    }

    @SuppressLint("NewApi")
    public void releaseVideoDecode() {
        if(mVideoCodec != null){
            Log.w(TAG,"bearlog releaseVideoDecode !!!!!!!!!!!!!!!!!!!!!!");
            try {
                mVideoCodec.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
                mVideoCodec.release();
                mVideoCodec = null;
                try {
                    mVideoCodec = MediaCodec.createDecoderByType("video/avc");
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                if (mVideoCodec != null) {
                    mVideoCodec.stop();
                }
            }
            if (mVideoCodec != null) {
                mVideoCodec.release();
            }
            mVideoCodec = null;
        }
    }

    /**
     * Replaces the single static listener shared by all instances. Passing null stops delivery
     * while decoding goes on.
     */
    public static void setAudioCallBack(AudioCallBack mAudioCallBack) {
        MediaDecoder.mAudioCallBack = mAudioCallBack;
    }
}
