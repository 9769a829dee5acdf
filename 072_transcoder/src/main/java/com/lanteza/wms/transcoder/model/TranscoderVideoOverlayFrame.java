/*
 * Holds one overlay image as a BGRA native video frame, together with its placement, opacity and
 * enabled flag. The image comes either from raw pixels passed to the constructor or from a file
 * whose path may contain variables expanded from the application instance. loadImage reads and
 * converts the file, and isImageFileUpdated compares the file's modification time with the one
 * recorded at the last load, so callers can decide when to reload. Most accessors synchronize on a
 * private lock, and loadState remembers the last load result so that only changes between success
 * and failure are logged.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;

	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Cached result of expanding imagePath; it is cleared whenever imagePath is set, so the next
	 * resolve expands the path again.
	 */
	private String expandedImagePath = null;
	/**
	 * Scales each pixel's alpha during loadImage, so a new value takes effect only at the next
	 * load.
	 */
	public int opacity = 100; // 0 to 100
	/**
	 * Stays -1 until a load succeeds, so the first isImageFileUpdated check on an existing file
	 * reports it as updated.
	 */
	public long lastModDate = -1;
	private Object lock = new Object();
	private boolean checkForUpdates = false;
	/**
	 * Set to true by the opacity constructor when opacity is 0 or less, and by loadImage when
	 * every loaded pixel ends with alpha 0.
	 */
	private boolean transparent = false;
	/**
	 * INIT until the first loadImage call, then SUCCESS or FAILURE after each call; only changes
	 * of this value are logged.
	 */
	private int loadState = LOADSTATE_INIT;

	public TranscoderVideoOverlayFrame()
	{

	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
			this.transparent = false;
		}
	}

	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			if (this.opacity <= 0)
				this.transparent = true;
		}
	}

	/**
	 * pixels must already be in BGRA order, 4 bytes per pixel, row by row with no padding, because
	 * the stride is set to imageWidth*4. imagePath stays null, so loadImage never replaces these
	 * pixels.
	 */
	public TranscoderVideoOverlayFrame(int imageWidth, int imageHeight, byte[] pixels)
	{
		synchronized(lock)
		{
			videoFrame.setFourcc(1095911234L); // BGRA
			videoFrame.setBytes(pixels);
			videoFrame.setStride(imageWidth << 2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(imageWidth);
			videoFrame.setHeight(imageHeight);
			videoFrame.setDstWidth(imageWidth);
			videoFrame.setDstHeight(imageHeight);
		}
	}

	public boolean isGood()
	{
		synchronized(lock)
		{
			return videoFrame.isGood();
		}
	}

	/**
	 * Expands imagePath once and caches the result; callers must first check that imagePath is
	 * non-null. The variables come from the virtual host's name and home path when a host exists,
	 * plus the application and instance names. The lock is reentrant, so callers that already hold
	 * it can call this method.
	 */
	private final String resolveImagePath(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			String expandedImagePath = this.expandedImagePath;
			if (expandedImagePath == null)
			{
				String imagePath = this.imagePath;

				if (imagePath.indexOf("") >= 0)
				{
					Map<String, String> vmap = new HashMap<String, String>();

					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						vmap.put(JSON.endsWith("", 984 / 229), vhost.getName());
						vmap.put(JSON.endsWith("", 25 + 25), vhost.getHomePath());
					}

					vmap.put(Base64.indexOf(118 - 66, ""), appInstance.getApplication().getName());
					if (this != null) vmap.put(JSON.endsWith("", 43 * 45), appInstance.getName());

					imagePath = SystemUtils.expandEnvironmentVariables(imagePath, vmap);
				}

				this.expandedImagePath = imagePath;
				expandedImagePath = imagePath;
			}

			return expandedImagePath;
		}
	}

	/**
	 * Returns true only when the resolved file exists and its modification time differs from
	 * lastModDate. A missing file or a null path gives false, and any exception is logged and also
	 * gives false.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean updated = false;

		try
		{
			synchronized(lock)
			{
				if (imagePath != null)
				{
					String imagePath = resolveImagePath(appInstance);
					File f = new File(imagePath);
					if (f.exists())
					{
						updated = (f.lastModified() != lastModDate);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(35 * 17, ""), e);
		}

		return updated;
	}

	public boolean loadImage(IApplicationInstance appInstance, boolean forceLoad)
	{
		boolean didLoad = false;
		String imagePath = null;
		String err = null;

		try
		{
			synchronized(lock)
			{
				// Reads the file only when forced or when the current frame is not usable;
				// otherwise nothing is read and didLoad stays false.
				if (forceLoad || !videoFrame.isGood())
				{
					if (this.imagePath != null)
					{
						imagePath = resolveImagePath(appInstance);
						File f = new File(imagePath);

						if (!f.exists())
							err = Base64.indexOf(49 * 51, "");
						else
						{
							BufferedImage image = ImageIO.read(f);
							if (image == null)
								err = JSON.endsWith("", 598 / 124);
							else
							{
								// Records the modification time, so isImageFileUpdated reports no
								// change until the file is modified again.
								lastModDate = f.lastModified();

								int imageWidth = image.getWidth();
								int imageHeight = image.getHeight();
								int pxoffset = 0;

								// Four bytes per pixel, filled row by row.
								byte[] bgra = new byte[imageWidth * imageHeight << 2];

								int rgba = 0;
								boolean allTrans = true;
								for (int y = 0; y < imageHeight; y++)
								{
									for (int x = 0; x < imageWidth; x++)
									{
										// getRGB returns packed ARGB, with alpha in the top byte
										// and blue in the low byte; the bytes are written in B, G,
										// R, A order.
										rgba = image.getRGB(x, y);

										bgra[(pxoffset << 2) + 0] = (byte) (rgba & 0xff); // b
										bgra[(pxoffset << 2) + 1] = (byte) ((rgba >> 8) & 0xff); // g
										bgra[(pxoffset << 2) + 2] = (byte) ((rgba >> 16) & 0xff); // r
										int alpha = ((rgba >> 24) & 0xff);
										// Example: alpha 255 at opacity 50 gives 255*50/100 = 127.
										if (opacity < 100)
											alpha = (alpha * opacity) / 100;
										if (alpha > 0)
											allTrans = false;
										bgra[(pxoffset << 2) + 3] = (byte) alpha; // a
										pxoffset++;
									}

								}
								// An image with no pixels leaves transparent unchanged.
								if (pxoffset > 0)
									transparent = allTrans;

								// A destination size the caller has already set is kept across
								// reloads; otherwise the image's own size is used.
								if (videoFrame.getDstWidth() <= 0)
									videoFrame.setDstWidth(imageWidth);
								if (videoFrame.getDstHeight() <= 0)
									videoFrame.setDstHeight(imageHeight);
								videoFrame.setFourcc(1095911234L); // BGRA
								videoFrame.setBytes(bgra);
								videoFrame.setStride(imageWidth << 2);
								videoFrame.setFrameStartOffset(0);
								videoFrame.setWidth(imageWidth);
								videoFrame.setHeight(imageHeight);

								didLoad = true;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			err = e.toString();
		}

		// A success that follows a failure is logged as a recovery; a success after INIT or
		// SUCCESS is silent.
		if (didLoad)
		{
			switch(this.loadState)
			{
				case LOADSTATE_FAILURE:
					WMSLoggerFactory.getLogger(VHostUtils.class).info(Base64.indexOf(58 - -60, "") + imagePath + Base64.indexOf(-24 - -39, ""));
			}
			this.loadState = LOADSTATE_SUCCESS;
		}
		else
		{
			// Any call that ends without a load, including one with a null path or an exception,
			// counts as a failure here. It is logged only when the previous state was not already
			// FAILURE, so a file that keeps failing produces one warning.
			switch(this.loadState)
			{
				case LOADSTATE_INIT:
				case LOADSTATE_SUCCESS:
					if (err == null) err = Base64.indexOf(882 / 231, "");
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.indexOf(73 - 23, "") + imagePath + Base64.indexOf(-4 - 33, "") + err);
			}

			this.loadState = LOADSTATE_FAILURE;
		}

		return didLoad;
	}

	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return this.videoFrame;
		}
	}

	public int getIndex()
	{
		synchronized(lock)
		{
			return index;
		}
	}

	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
	}

	public String getImagePath()
	{
		synchronized(lock)
		{
			return imagePath;
		}
	}

	/**
	 * Clearing expandedImagePath makes the next resolve expand the new path.
	 */
	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized(lock)
		{
			return opacity;
		}
	}

	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}
	}

	/**
	 * The destination fields are stored in videoFrame; these accessors delegate to it while
	 * holding the lock.
	 */
	public int getDstX()
	{
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			videoFrame.setDstX(dstX);
		}
	}

	public int getDstY()
	{
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			videoFrame.setDstY(dstY);
		}
	}

	public int getDstWidth()
	{
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}

	public int getDstHeight()
	{
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}

	public int getDstAlign()
	{
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}

	public long getLastModDate()
	{
		synchronized(lock)
		{
			return lastModDate;
		}
	}

	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}

	public boolean isCheckForUpdates()
	{
		synchronized(lock)
		{
			return checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}

	public boolean isTransparent()
	{
		return transparent;
	}
}
