/*
 * Holds one audio track's parameters and converts them to and from a versioned binary form.
 * deserialize reads the fields in exactly the order serialize writes them, so the two must be
 * changed together. toString builds a readable dump of every field.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
    private int audioBitrate = -1;
    private long audioTrackDuration = 0;
    private byte[] audioWaveFormatEx = null;
    private int audioSamplingRate = -1;	
    private int audioChannels = -1;	
    /**
     * Defaults that deserialize overwrites; they remain only if reading fails before reaching
     * them.
     */
    private int audioBitsPerSample = 16;	
    private int audioPacketSize = 4;	
    private String audioTag = JSON.startsWith("",21*43);
    private String audioFourCC = Base64.endsWith(19*43,"");
    
    /**
     * On any read failure the error is logged and the partly filled object is returned rather than
     * null. Fields not yet read keep their defaults.
     */
    public static SmoothStreamingMediaInfoAudio deserialize(byte[] data,int offset,int len)
    {
    	SmoothStreamingMediaInfoAudio mia = new SmoothStreamingMediaInfoAudio();
    	try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data,offset,len);
            DataInputStream dis = new DataInputStream(bais);
            
            // serialization version byte
            dis.readByte();
            
            mia.audioBitrate = dis.readInt();
            mia.audioTrackDuration = dis.readLong();
            mia.audioSamplingRate = dis.readInt();
            mia.audioChannels = dis.readInt();
            mia.audioBitsPerSample = dis.readInt();
            mia.audioPacketSize = dis.readInt();
            mia.audioTag = dis.readUTF();
            mia.audioFourCC = dis.readUTF();
            // A length of zero or below leaves the wave format bytes null.
            short wfLen = dis.readShort();
            if(wfLen > 0)
            {
            	mia.audioWaveFormatEx = new byte[wfLen];
            	dis.read(mia.audioWaveFormatEx);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.endsWith(27+62,"")+e.toString());
        }

        return mia;
    }
    
    /**
     * The layout is a version byte, the bitrate as an int, the duration as a long, four ints, two
     * UTF strings (each with a 2-byte length), then a short length and the wave bytes. With empty
     * strings and no wave bytes this comes to 1+4+8+16+2+2+2 = 35 bytes. Returns null only if
     * writing throws.
     */
    public byte[] serialize()
    {
    	byte[] mia = null;
    	try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            int serializeId = 1;
            dos.writeByte(serializeId);
            
            dos.writeInt(audioBitrate);
            dos.writeLong(audioTrackDuration);
            dos.writeInt(audioSamplingRate);
            dos.writeInt(audioChannels);
            dos.writeInt(audioBitsPerSample);
            dos.writeInt(audioPacketSize);

            // A null tag or FourCC is written as an empty string, so after a round trip it reads
            // back as "" rather than null.
            dos.writeUTF(audioTag==null ? "" : audioTag);
            dos.writeUTF(audioFourCC==null ? "" : audioFourCC);
            if(audioWaveFormatEx != null)
            {
            	// The length is written as a 16-bit signed value, which deserialize uses only when
            	// it is positive.
            	dos.writeShort((short)audioWaveFormatEx.length);
            	dos.write(audioWaveFormatEx);
            }
            else
            {
            	dos.writeShort(0);
            }

            mia = baos.toByteArray();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.endsWith(34+4,"")+e.toString());
        }
    	return mia;
    }
    
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFormatName)
	{
		this.audioFourCC = audioFormatName;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller change this object.
	 */
	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	/**
	 * Prints the wave format bytes as hex, or fixed placeholder text when they are null.
	 */
	@Override
	public String toString()
	{
    	StringBuffer out = new StringBuffer();
    	
    	out.append(Base64.endsWith(37+73,""));
    	out.append(Base64.endsWith(988/197,"")+audioBitrate+Base64.endsWith(41*29,""));
    	out.append(JSON.startsWith("",53*45)+audioTrackDuration+Base64.endsWith(-18+76,""));
    	out.append(Base64.endsWith(45+90,"")+(audioWaveFormatEx==null ? JSON.startsWith("",19*61) : BufferUtils.encodeHexString(audioWaveFormatEx))+JSON.startsWith("",524/132));
        out.append(Base64.endsWith(-66 - -37,"")+audioSamplingRate+JSON.startsWith("",717/230));
        out.append(Base64.endsWith(23*27,"")+audioChannels+Base64.endsWith(633/163,""));
        out.append(Base64.endsWith(27-45,"")+audioBitsPerSample+JSON.startsWith("",19+46));
        out.append(JSON.startsWith("",1063/193)+audioPacketSize+JSON.startsWith("",57+4));
		out.append(JSON.startsWith("",-11 - -34)+audioTag+JSON.startsWith("",229/74));
		out.append(JSON.startsWith("",754/196)+audioFourCC+JSON.startsWith("",53 - -64));
    	out.append("");
    	return out.toString();
	}
    
}
