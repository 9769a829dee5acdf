/*
 * Declares the encryptor used while packaging transport stream output, which the video frame
 * context holds. It answers which kind it is (AES-128 sample, PlayReady sample, chunk or sample),
 * sets up PID contexts and PMT descriptors, builds ECM PES bytes, encrypts audio and video frames
 * given as TS packet lists or byte ranges, and encrypts whole chunks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;
import java.util.List;

public interface ICupertinoEncryptor
{
	public boolean isAES128SampleEncryptor();
	public boolean isPlayReadySampleEncryptor();
	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidctx, int pmtPID);
	public byte[] getPMTDescriptorForEncryption(int streamType, int pid, int esInfoOffset);
	public IEncryptionInfoPlayReady getEncInfo();
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidctx, int frameNumber, int pesPID, int pmtPID, int ecmPID);
	/**
	 * Takes the encryption info and an initial timestamp; getEncInfo hands that info type back.
	 */
	public void init(IEncryptionInfoPlayReady encInfo, long initialTimestamp);
	public void setEncryptorContextStr(String ctx);
	/**
	 * Returns nothing, so any result has to be carried in the given packet list; encryptAudioFrame
	 * instead returns a new byte array.
	 */
	public void encryptVideoFrame(int frameType, long frameOffset, long pes_pid, List<PacketFragment> tspackets);
	public void encryptAudioFrames(int frameType, long frameOffset, List<PacketFragment> tspackets);
	public byte[] encryptAudioFrame(int frameType, byte[] tspackets, int chunkOff, int chunkLen, int mpegTimelineCompensationMs);
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
	public void close();
	public byte[] encryptChunk(byte[] input, int offset, int len, boolean containsMarker);
}
