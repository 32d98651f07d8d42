/*
 * Holds a fixed ring of 30 byte buffers passing PCM blocks from a producer using SetDataBlock to a
 * consumer using GetDataBlock then releaseOutDataBlock. Each slot has a filled flag and a lock
 * flag; the in and out indexes advance one slot at a time and wrap to 0, so blocks leave in the
 * order they entered. A slot counts as free only when neither flag is set, and the counting
 * methods scan all slots.
 */
package lormedor.player;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PlayerPCMQueue
{
	/**
	 * 8*1024*8 = 65536 bytes per slot, so 30 slots hold 1966080 bytes.
	 */
	public static int 			PCM_BLOCK_SIZE = 8*1024*8;//枊PCM每次reader回來的預期?
	private int                 PCM_QUEUE_SIZE = 30;
	private int                 mQueueInIndex = 0;
	private int                 mQueueOutIndex = 0;
	private boolean[]			mbQueueFilled = null;
	private boolean[]			mbQueueLock = null;
	private ByteBuffer[]		mQueueBlock = null;	//ByteBuffer 有提供方法，不需要另外創建ByteArray

	PlayerPCMQueue() 
	{
		super();
		
		mbQueueFilled = new boolean[PCM_QUEUE_SIZE];
		mbQueueLock = new boolean[PCM_QUEUE_SIZE];
		mQueueBlock = new ByteBuffer[PCM_QUEUE_SIZE];
		for(int i=0; i<PCM_QUEUE_SIZE; i++)
		{
			mQueueBlock[i] = ByteBuffer.allocate(PCM_BLOCK_SIZE);
		}
		
		CleanupQueue();		
	}
	
	public void CleanupQueue()
	{
		mQueueInIndex = 0;
		mQueueOutIndex = 0;
		for (int i = 0; i < PCM_QUEUE_SIZE; i++) {
            if (mQueueBlock[i] != null) {
                mbQueueFilled[i] = false;
                mbQueueLock[i] = false;
                ((Buffer) mQueueBlock[i]).clear();
            }
        }
	}

    /**
     * Repeated calls before releaseOutDataBlock return null, because the out slot stays locked.
     */
    public ByteBuffer GetDataBlock() 
    {
    	ByteBuffer ret = null;
        if (mbQueueFilled[mQueueOutIndex] && !mbQueueLock[mQueueOutIndex]) {
            mbQueueLock[mQueueOutIndex] = true;
            ret = mQueueBlock[mQueueOutIndex];
        }
        return ret;
    }

    /**
     * Expects a preceding successful GetDataBlock; it frees the out slot and advances, wrapping
     * from 29 to 0.
     */
    public void releaseOutDataBlock() 
    {
        mbQueueFilled[mQueueOutIndex] = false;
        mbQueueLock[mQueueOutIndex] = false;
        mQueueOutIndex=((++mQueueOutIndex) < PCM_QUEUE_SIZE?mQueueOutIndex:0);
    }

	/**
	 * Returns false when the in slot is still filled or locked; a pcm_len above PCM_BLOCK_SIZE
	 * makes put throw BufferOverflowException.
	 */
	public boolean SetDataBlock(byte[] pcm_buf, int pcm_len)
	{
		boolean bSuccess = false;
        if (!mbQueueFilled[mQueueInIndex] && !mbQueueLock[mQueueInIndex] && mQueueBlock[mQueueInIndex] != null) {
            ((Buffer) mQueueBlock[mQueueInIndex]).position(0);
            mQueueBlock[mQueueInIndex].put(pcm_buf, 0, pcm_len);
            mbQueueFilled[mQueueInIndex] = true;
            mQueueInIndex=((++mQueueInIndex) < PCM_QUEUE_SIZE?mQueueInIndex:0);
            bSuccess = true;
		}
		return bSuccess;
	}

    /**
     * Result is in bytes: free slots times PCM_BLOCK_SIZE.
     */
    public int getSpace() 
    {
        int result = 0; 
        for(int i=0; i<PCM_QUEUE_SIZE; i++)
        {
        	if (!mbQueueFilled[i] && !mbQueueLock[i])
        		result++;
        }        

        return PCM_BLOCK_SIZE*result;
    }       
    
    public int getFilledBufferNum() 
    {
        int num = 0; 
        for(int i = 0; i < PCM_QUEUE_SIZE; i++)
        {
        	if (mbQueueFilled[i] && !mbQueueLock[i])
        		num++;
        }
        
        return num;
    }

    /**
     * A locked slot counts as occupied, so the queue reads full while the consumer still holds its
     * block.
     */
    public boolean IsQueueFull() 
    {
        boolean bFull = true;
		for(int i=0; i<PCM_QUEUE_SIZE; i++)
		{
			if (!mbQueueFilled[i] && !mbQueueLock[i])
			{
				bFull = false;
				break;
	    	}
		}
        
        return bFull;
    }
}
