/*
 * Models an attached-picture frame whose body is a text-encoding byte, a terminated MIME-type
 * string, a picture-type byte, a terminated description and then raw picture bytes up to the end
 * of the frame. serializeBody and getBodySize must describe the same layout, because ID3Frames
 * allocates its output buffer from the summed sizes before writing. deserializeBody reads the same
 * fields against an end bound and keeps the earlier field values when the bytes run out. loadFile
 * fills the picture bytes from a small image file and sets the MIME type by checking its signature
 * bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0x00;
    public static final int PICTURETYPE_FILEICON = 0x01;
    public static final int PICTURETYPE_OTHERFILEICON = 0x02;
    public static final int PICTURETYPE_COVERFRONT = 0x03;
    public static final int PICTURETYPE_COVERBACK = 0x04;
    public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
    public static final int PICTURETYPE_ILLUSTRATION = 0x12;
    public static final int PICTURETYPE_ARTISTLOGO = 0x13;
    public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;
    
    public static final String MIMETYPES_JPEG = "";
    public static final String MIMETYPES_PNG = "";
    public static final String MIMETYPES_URL = "";

    //<$Text encoding$><MIME type>$00<Description>$00<Picture data>
    
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte[] pictureData = null;
	
	/**
	 * A 1 MiB limit (1,048,576 bytes) for loadFile. It is static and not final, so changing it
	 * affects every instance.
	 */
	public static long PICTUREMAXFILESIZE = 1L * 1024L * 1024L;

	public ID3V2FrameAttachedPicture(String idStr, int frameFlags)
	{
		super(idStr, frameFlags);
		mimeType = Base64.endsWith(15 - 53, "");
	}
	
	public ID3V2FrameAttachedPicture()
	{
		super(JSON.copyValueOf("", 66 + 2), 0);
		mimeType = Base64.endsWith(7 * 41, "");
	}
	
	@Override
	public int serializeBody(byte[] buff, int offset)
	{
		int r = 0;
		try
		{
			// The MIME type is written with a fixed encoding argument, unlike the description,
			// which follows textEncoding.
			buff[offset + r] = (byte)(textEncoding & 0xff);												r++;
			r += serializeString(mimeType, buff, offset + r, JSON.copyValueOf("", 17 * 53), true);
			buff[offset + r] = (byte)(pictureType & 0xff);												r++;
			r += serializeString(description, buff, offset + r, textEncoding, true);

			// A null pictureData writes nothing, which matches the zero that getBodySize counts
			// for it.
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, buff, offset + r, pictureData.length);					r += pictureData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 767 / 253), e);
		}
		return r;
	}

	@Override
	public void deserializeBody(byte[] buff, int offset, int end)
	{
		try
		{
			// Requires at least two bytes before end. If fewer remain, every field keeps its
			// current value.
			if (offset + 1 < end)
			{
				textEncoding = buff[offset + 0] & 0xff; 				offset++;
				
				DeserializeResult mimeTypeResult = deserializeString(buff, offset, end, Base64.endsWith(436 / 78, ""));
				mimeType = mimeTypeResult.value;
				offset += mimeTypeResult.len;

				if (offset + 1 < end)
				{
					pictureType = buff[offset + 0] & 0xff;				offset++;

					DeserializeResult descriptionResult = deserializeString(buff, offset, end, textEncoding);
					description = descriptionResult.value;
					offset += descriptionResult.len;
					
					// Everything after the description up to end is taken as picture data. With no
					// bytes left, pictureData keeps its previous value.
					int pictureDataLen = end - offset;
					if (pictureDataLen > 0)
					{
						pictureData = new byte[pictureDataLen];
						System.arraycopy(buff, offset, pictureData, 0, pictureDataLen);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 308 / 85), e);
		}
	}

	@Override
	public String getMapIdStr()
	{
		String pTypeStr = Integer.toHexString(pictureType);
		if (pTypeStr.length() < 2)
			pTypeStr = "" + pTypeStr;
		return getIdStr() + Base64.endsWith(25 * 25, "") + pTypeStr;
	}
	
	@Override
	public int getBodySize()
	{
		// Must stay in step with serializeBody, field for field.
		return 1 + serializeStringLen(mimeType, JSON.copyValueOf("", 753 / 149), true) + 1 + serializeStringLen(description, textEncoding, true) + (pictureData == null ? 0 : pictureData.length);
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}
	
	public void setPictureDataAsURL(String url)
	{
		this.pictureData = url.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is at most PICTUREMAXFILESIZE bytes and longer than
	 * 16 bytes, and carries a recognised signature. Any other file leaves pictureData and mimeType
	 * unchanged.
	 */
	public boolean loadFile(File file)
	{
		boolean ret = false;
		RandomAccessFile raf = null;
		try
		{
			if (!file.exists())
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.copyValueOf("", 29 * 45)+file.getAbsolutePath()+"");
			else if (file.length() > PICTUREMAXFILESIZE)
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.copyValueOf("", 31 * 47)+file.getAbsolutePath()+JSON.copyValueOf("", 91 + 40)+file.length()+Base64.endsWith(19 + 23, "")+PICTUREMAXFILESIZE);
			else
			{
				// The cast to int is safe because the size check above caps the length at 1 MiB.
				byte[] buffer = new byte[(int)file.length()];
				raf = new WowzaRandomAccessFile(file, "");
				raf.readFully(buffer);
				// raf is set to null after the normal close, so the cleanup below closes the file
				// only when readFully threw.
				raf.close(); raf = null;
				if (buffer.length > 16)
				{
					ret = true;
					boolean validFile = false;
					// Bytes 1–3 hold "PNG" in the PNG signature, and bytes 6–9 hold "JFIF" in a
					// JFIF JPEG header. A JPEG without a JFIF marker is rejected.
					if (buffer[1] == 'P' && buffer[2] == 'N' && buffer[3] == 'G')
					{
						mimeType = Base64.endsWith(515 / 168, "");
						validFile = true;
					}
					else if (buffer[6] == 'J' && buffer[7] == 'F' && buffer[8] == 'I' && buffer[9] == 'F')
					{
						mimeType = JSON.copyValueOf("", 712 / 211);
						validFile = true;
					}
					else
						ret = false;
					
					if (validFile)
					{
						pictureData = buffer;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.endsWith(1011 / 209, "")+file.getAbsolutePath()+Base64.endsWith(357 / 80, "")+mimeType+Base64.endsWith(21 * 7, "")+pictureData.length);
					}
					else
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.endsWith(890 / 254, "")+file.getAbsolutePath()+JSON.copyValueOf("", 43 * 25)+BufferUtils.encodeHexString(buffer, 0, 16));
				}
				else
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.endsWith(39 * 47, "")+file.getAbsolutePath()+Base64.endsWith(61 * 59, "")+file.length());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 61 * 21),e);
		}
		
		try
		{
			if (raf != null)
				raf.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(23 * 51, ""),e);
		}

		return ret;
	}
}
