/*
 * Plays decoded PCM through an Android AudioTrack in streaming mode, with a background thread
 * pulling blocks from a shared PlayerPCMQueue. init or setBufferingTime sets the format and a
 * buffering target in bytes. startPlay creates and starts the track and launches the output
 * thread. stopPCMOut clears the running flag, mutes, waits for the thread loop to end, then
 * releases the track. The thread alternates between buffering, where it reports percent and
 * enables a timer through listeners until enough blocks are queued, and writing, where it drains
 * blocks into the track until the queue runs low; flags shared with the caller coordinate start,
 * pause, decode end and stop.
 */
package lormedor.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

public class PlayerPCMOut 
{
    /**
     * Low-water mark in percent of the buffering target: while writing, once the filled blocks
     * fall below this share, the thread goes back to buffering.
     */
    private final int           mnMinLowPercent = 10; //避免在線播放為減少升降率回結使用禁音狀龁

	private ByteBuffer 			mOutBuffer = null;
    private AudioTrack 			mAT = null;	
	private PlayerPCMQueue		mPCMQueue = null;		
	private int 				mSampleRateInHz = 22050;
    private int                 mChannelConfig = 0;
    private int                 mAudioFormat = 16;
    
    private boolean             mbPCMOutputStart = false;

    /**
     * Set true when the output thread begins and cleared by stopPCMOut; every loop in the thread
     * checks it to exit.
     */
    private boolean 			mbIsPCMOut = false;			//PCM Out raning flag
    /**
     * True while blocks are being written; it forces the displayed percent to 100 so the listener
     * does not see the queue draining.
     */
    private boolean 			mbPCMOutWriting = false;	//is in PCM Out raning flag
    /**
     * Set when the thread loop starts and cleared when it ends; startPlay refuses to run and
     * stopPCMOut spins while it is set.
     */
    private boolean 			mbPCMOutWaitforStopped = false;
    /**
     * Once set, buffering no longer waits for the full target, and writing keeps going until the
     * queue is empty.
     */
    private boolean 			mbDecodeEndFlag = false;

	private PCMOutThread 		mPCMOutThread = null;

	/**
	 * Target buffering duration in milliseconds.
	 */
	private int                 mnBufferingTime = 2000;                 
	/**
	 * Bytes of PCM covering mnBufferingTime; zero makes any filled block count as 100 percent.
	 */
	private int                 mnBufferingDataLen = 0;
	private int                 mnBufferingPercent = 0;
	private int                 mnDisplayBufferingPercent = 0;
	private int                 mnFilledBufferNum = 0;
	private boolean             mbPCMQueueFull = false;
    private boolean             mbPCMOutPause = false;
    
    private OnPCMOutBufferingUpdateListener     mOnPCMOutBufferingUpdateListener = null;
    private OnPCMOutBufferingTimeoutListener    mOnPCMOutBufferingTimeoutListener = null;
    private OnPCMOutputStartListener            mOnPCMOutputStartListener = null;
	
	PlayerPCMOut()
	{
	    super();
	}
		
	public void SetPCMQueue(PlayerPCMQueue pcmQueue)
	{
		mPCMQueue = pcmQueue;
	}
	
	/**
	 * Maps 1 or 2 channels and 8 or 16 bits to AudioFormat constants; any other value falls back
	 * to the default constant.
	 */
	public boolean init(int nChannels, int nSampleRate, int nBitsPerSample)
	{
	    mChannelConfig = nChannels;
	    if (mChannelConfig == 1) {
	        mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	    }
	    else if (mChannelConfig == 2) {
	        mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	    }
	    else {
	        mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_DEFAULT;
	    }
	    
	    mSampleRateInHz = nSampleRate;
	    if (nBitsPerSample == 8) {
	        mAudioFormat = AudioFormat.ENCODING_PCM_8BIT;
	    }
        else if (nBitsPerSample == 16) {
            mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        }
        else {
            mAudioFormat = AudioFormat.ENCODING_DEFAULT;
        }
	    
	    // The byte rate always assumes 2 bytes per sample, whatever nBitsPerSample is: 22050 Hz
	    // stereo gives 22050*2*2 = 88200 bytes per second, and 2000 ms makes a target of 176400
	    // bytes.
	    mnBufferingDataLen = nSampleRate * 16 / 8;
	    mnBufferingDataLen = (mChannelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) ? (mnBufferingDataLen * 1) : (mnBufferingDataLen * 2);
	    mnBufferingDataLen = mnBufferingDataLen * mnBufferingTime / 1000; 

	    return true;
	}
		
    /**
     * Uses the rate and channel config already stored, so calling it after init keeps the target
     * consistent with the stream.
     */
    public void setBufferingTime(int time) 
    {
        mnBufferingTime = time;
        mnBufferingDataLen = mSampleRateInHz * 16 / 8;
        mnBufferingDataLen = (mChannelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) ? (mnBufferingDataLen * 1) : (mnBufferingDataLen * 2);
        mnBufferingDataLen = mnBufferingDataLen * mnBufferingTime / 1000; 
    }

    public int getBufferingPercent() 
    {
        return mnDisplayBufferingPercent;
    }

	
    /**
     * Counts only filled, unlocked blocks; when none are filled, mnBufferingPercent keeps its
     * previous value.
     */
    private void updateBufferingPercent()
    {
		mnFilledBufferNum = mPCMQueue.getFilledBufferNum();

	    mbPCMQueueFull = mPCMQueue.IsQueueFull();

	    if (mnFilledBufferNum > 0) {
	        if (mnBufferingDataLen == 0)
	            mnBufferingPercent = 100;
	        else {
	            // For example, 2 blocks of 65536 bytes against a 176400-byte target give
	            // 131072*100/176400 = 74 percent.
	            mnBufferingPercent = mnFilledBufferNum * PlayerPCMQueue.PCM_BLOCK_SIZE * 100 / mnBufferingDataLen;
	            if (mnBufferingPercent > 100)
	                mnBufferingPercent = 100;
	        }
	    }
	    
        if (mbPCMOutWriting) {
            mnDisplayBufferingPercent = 100;
        }
        else {
            mnDisplayBufferingPercent = mnBufferingPercent;
        }
    }

    public boolean isPCMOutputStart() 
    {
        return mbPCMOutputStart;
    }

    public void setDecodeEndFlag(boolean bFlag) 
    {
        mbDecodeEndFlag = bFlag;
    }

    /**
     * Returns false while an earlier output loop is still running; stopPCMOut must finish first.
     */
    public boolean startPlay() 
    {
        if(mbPCMOutWaitforStopped)
            return false;

		try
		{
	        if (mAT == null) 
	        {
	            // The track is always built with 16-bit encoding, replacing what init chose.
	            mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

	            // An error code from the platform aborts before any track is created.
	            int iMinBufSize = AudioTrack.getMinBufferSize(mSampleRateInHz, mChannelConfig, mAudioFormat);
	            if (iMinBufSize == AudioTrack.ERROR_BAD_VALUE || iMinBufSize == AudioTrack.ERROR) {
	                return false;
	            }
	            
	            mAT = new AudioTrack(AudioManager.STREAM_MUSIC,
	                mSampleRateInHz, mChannelConfig,
	                mAudioFormat, iMinBufSize, AudioTrack.MODE_STREAM);
	        }
		}
		catch(IllegalArgumentException iae)
		{
			iae.printStackTrace();
			return false;
		}
        
        // play is called only on an initialized track; a failure there is logged and the thread is
        // still launched.
        if (mAT.getState() == AudioTrack.STATE_INITIALIZED) {
            try {
                mAT.play();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        
        if (mPCMOutThread == null) {
            mPCMOutThread = new PCMOutThread();
            mPCMOutThread.start();
        }
        else {
            Thread.State state = mPCMOutThread.getState();
            // A Java thread cannot be started twice, so for a TERMINATED thread start throws
            // IllegalThreadStateException, which is only logged; stopPCMOut nulls the reference so
            // the next call builds a fresh thread.
            if (state == Thread.State.NEW || state == Thread.State.TERMINATED) {
                try {
                    mPCMOutThread.start();
                } catch (IllegalThreadStateException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Clearing mbIsPCMOut first lets the thread leave its loops; muting silences the track
     * meanwhile; waiting for the thread to finish comes before stop and release so the loop is
     * done with the track when it goes away.
     */
    public void stopPCMOut() 
    {
        mbIsPCMOut = false;

        if (mAT != null && mAT.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            setMute();
        }

        // Polls every millisecond; if no loop is running the flag is already false and this falls
        // through at once.
        while (mbPCMOutWaitforStopped)
        {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mAT != null) {
            if (mAT.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                try {
                    mAT.stop();
                } catch (IllegalStateException e) {
                
                }
            }
            mAT.release();
            mAT = null;
        }
        
        mPCMOutThread = null;
        
        // Until init or setBufferingTime runs again, a zero target makes any filled block count as
        // fully buffered.
        mnBufferingDataLen = 0;
    }

    /**
     * Sets both channels to the platform minimum gain; restoreVolume sets them back to the
     * maximum.
     */
    public void setMute() 
    {
        if (mAT != null) {
            mAT.setStereoVolume(AudioTrack.getMinVolume(), AudioTrack.getMinVolume());
        }
    }

    public void restoreVolume() 
    {
        if (mAT != null) {
            mAT.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
        }
    }

    /**
     * While true, the writer yields inside the current block without writing or releasing it.
     */
    public void setPCMOutPause(boolean bPause) {
        mbPCMOutPause = bPause;
    }

    public interface OnPCMOutBufferingUpdateListener
    {
        public void onPCMOutBufferingUpdate(int percent);
    }

    public void setOnBufferingUpdateListener(OnPCMOutBufferingUpdateListener listener) 
    {
        mOnPCMOutBufferingUpdateListener = listener;
    }

    /**
     * onTimerEnable is called on every buffering pass and onTimerDisable when output resumes or
     * the loop ends.
     */
    public interface OnPCMOutBufferingTimeoutListener
    {
        public void onTimerEnable();
        public void onTimerDisable();
    }

    public void setOnBufferingTimeoutListener(OnPCMOutBufferingTimeoutListener listener) 
    {
        mOnPCMOutBufferingTimeoutListener = listener;
    }

    public interface OnPCMOutputStartListener
    {
        public void onPCMOutputStart();
    }

    public void setOnPCMOutputStartListener(OnPCMOutputStartListener listener) 
    {
        mOnPCMOutputStartListener = listener;
    }
    
    private class PCMOutThread extends Thread 
    {
        /**
         * Runs on the output thread: resets shared state, then loops until stopPCMOut clears
         * mbIsPCMOut.
         */
        public void startPCMOut() 
        {

            mnDisplayBufferingPercent = 0;
            mnFilledBufferNum = 0;
            mbPCMOutputStart = false;
            mbPCMOutWriting = false;
            mnBufferingPercent = 0;
            mbIsPCMOut = true;
            mbPCMOutWaitforStopped = true;
            mbDecodeEndFlag = false;

            if (mOnPCMOutBufferingTimeoutListener != null) {
                mOnPCMOutBufferingTimeoutListener.onTimerDisable();
            }

            while (mbIsPCMOut) { //是否進行PCM?寑?

                boolean bBuffering = true;
                mbPCMOutWriting = false; //每次循環重設成非PCM?寑?狀龁

                int nOldDisplayBufferingPercent = mnDisplayBufferingPercent;
                updateBufferingPercent(); //更新緩沖的百分弊
                // Buffering ends only when at least one block is filled and the target is reached,
                // the queue is full or decoding has ended.
                if (mnFilledBufferNum > 0) { //是否已經有填滿數據的Block
                    if (mnDisplayBufferingPercent >= 100
                        || mbPCMQueueFull
                        || mbDecodeEndFlag) //是否已經達到預定的緩沖長度(以百分弊)
                    {
                        bBuffering = false;
                    }
                    else
                        bBuffering = true;
                }
                else {
                    bBuffering = true;
                }

                // The listener hears only changes in the displayed percent, not every pass.
                if (mnDisplayBufferingPercent != nOldDisplayBufferingPercent) {
                    if (mOnPCMOutBufferingUpdateListener != null) {
                        mOnPCMOutBufferingUpdateListener.onPCMOutBufferingUpdate(mnDisplayBufferingPercent);
                    }
                }

               mOutBuffer = null;

                if (bBuffering) {
                    if (mOnPCMOutBufferingTimeoutListener != null) {
                        mOnPCMOutBufferingTimeoutListener.onTimerEnable(); //開啟暫屆
                    }
                    // Yields and polls again rather than blocking, so the loop keeps running until
                    // data arrives or stop is requested.
                    yield();
                    continue;//緩沖未完成,先Pending
                }
                else {
                    if (mOnPCMOutBufferingTimeoutListener != null) {
                        mOnPCMOutBufferingTimeoutListener.onTimerDisable();//關閉暫屆
                    }
                    // The start listener fires at most once per thread run.
                    if (!mbPCMOutputStart) {					
                        if (mOnPCMOutputStartListener != null) {
                            mOnPCMOutputStartListener.onPCMOutputStart();
                        }
                        mbPCMOutputStart = true;
                    }
                }
                
                int writeTotalLen = 0;
                int writeLen = 0;
                int OutSize = 0;
                while (true) 
                {
                    mOutBuffer = mPCMQueue.GetDataBlock();
                    if (mbIsPCMOut && mOutBuffer != null) 
                    {
                    	writeTotalLen = 0;
                        // SetDataBlock leaves the position after the last byte put, so the block
                        // holds bytes 0 to position.
                        OutSize = mOutBuffer.position();
                        
                        mbPCMOutWriting = true; //于此開始進行PCM?寑?
                        
                        while (mbIsPCMOut && writeTotalLen < OutSize) 
                        {
                            if (mbPCMOutPause) {
                                yield();
                                continue;
                            }
                            
    						try 
    						{
    							// write may accept fewer bytes than asked, so the offset advances
    							// by the count returned; a null track ends this block through the
    							// caught exception.
    							writeLen = mAT.write(mOutBuffer.array(), writeTotalLen, OutSize - writeTotalLen);
    							writeTotalLen += writeLen;
    						} 
    						catch(NullPointerException e) 
    						{
                                break;
                            }
                        }
                    }
                    else {
                        break;
                    }

                    // After a stop the block is not released and stays locked until CleanupQueue
                    // resets the slots.
                    if (mbIsPCMOut) {			
                        mPCMQueue.releaseOutDataBlock();
                    }
                    mOutBuffer = null;

                    if (!mbIsPCMOut)
                        break;
                    
                    
                    // A full queue, or a fill at or above mnMinLowPercent, or ended decoding with
                    // data left, continues writing; otherwise the loop breaks back to buffering.
                    // For example, 1 block of 65536 bytes against 176400 is 37 percent, so writing
                    // continues; an empty queue breaks.
                    boolean bPCMQueueFull = mPCMQueue.IsQueueFull();
                    if (!bPCMQueueFull)
                    {
						int nFilledBufferNum = mPCMQueue.getFilledBufferNum();
					    if (nFilledBufferNum > 0) 
					    {
                            int nBufferingPercent = 0;
					        if (mnBufferingDataLen == 0)
					            nBufferingPercent = 100;
					        else 
					        {
                                nBufferingPercent = nFilledBufferNum * PlayerPCMQueue.PCM_BLOCK_SIZE * 100 / mnBufferingDataLen;
					            if (nBufferingPercent > 100)
					                nBufferingPercent = 100;
                            }
                            if (nBufferingPercent >= mnMinLowPercent || mbDecodeEndFlag) 
                            {
                                continue;
                            }
                        }
                    }
					else
                    {
						continue;
					}
					
                    break; //若執行到此,應是發生緩沖或中斷撞
                }
                if (!mbIsPCMOut) {
                    break;
                }
            }
            
            if (mOnPCMOutBufferingTimeoutListener != null) {
                mOnPCMOutBufferingTimeoutListener.onTimerDisable();//關閉暫屆
            }
            
            // Clearing mbPCMOutWaitforStopped last releases stopPCMOut's wait and lets startPlay
            // run again.
            mnDisplayBufferingPercent = 0;
            mbPCMOutWriting = false;
            mbPCMOutWaitforStopped = false;
        }
		
        public void run() 
        {
            startPCMOut();
        }		
    }
}
