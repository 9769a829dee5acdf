/*
 * Holds one anchor tying a DVR time to a packet timecode and a UTC timecode, with an optional
 * name, and writes and reads it in a fixed binary layout. serialize emits a version byte of 1, the
 * four long fields at 8 bytes each, a 4-byte name length and then the name bytes. deserialize
 * reads the same fields back in that order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord
{
    public long dvrTime = 0;
    public long packetTimecode = 0;
    /**
     * Cannot be set or read from outside this class, but it is still serialized, compared in
     * equals and hashed.
     */
    private long reserved = 0;
    public long utcTimecode = 0;
    public String name = null;
    
    public TimeMapRecord()
    {
    }
    
    public TimeMapRecord(long dvrTime, long packetTime, long utcTime)
    {
        this.dvrTime = dvrTime;
        this.packetTimecode = packetTime;
        this.utcTimecode = utcTime;
    }

    public TimeMapRecord(long dvrTime, long packetTime, long utcTime, String name)
    {
        this(dvrTime, packetTime, utcTime);
        this.name = name;
    }

    /**
     * Overloads Object.equals rather than overriding it, so collections calling equals(Object) do
     * not use it; name is not compared.
     */
    public boolean equals(TimeMapRecord t)
    {
        return 
            this.dvrTime == t.dvrTime &&
            this.packetTimecode == t.packetTimecode &&
            this.reserved == t.reserved &&
            this.utcTimecode == t.utcTimecode;
    }

    // hashCode / equals
    @Override
    public int hashCode()
    {
        // Starts from Object's own hash, then folds in each long field truncated to int and the
        // name's hash (0 if null), using the usual 31 multiplier.
        int hash = super.hashCode();
        hash = hash * 31 + (int) dvrTime;
        hash = hash * 31 + (int) packetTimecode;
        hash = hash * 31 + (int) reserved;
        hash = hash * 31 + (int) utcTimecode;
        hash = hash * 31 + (name == null ? 0 : (int) name.hashCode());
        return hash;
    }

    public long getDvrTime()
    {
        return dvrTime;
    }

    public long getPacketTimecode()
    {
        return packetTimecode;
    }

    public long getUtcTimecode()
    {
        return utcTimecode;
    }

    public String getName()
    {
        return name;
    }

    public int getSerializeSize()
    {
        // The fixed 37 is 1 version byte, 4 longs of 8 bytes each and a 4-byte length.
        return 37 + (name != null ? name.length() : 0);
    }
    
    /**
     * The caller must supply a target with at least getSerializeSize() bytes free from offset; the
     * return value is the offset just past the last byte written.
     */
    public int serialize(byte[] target, int offset)
    {
        target[offset++] = 1;
        BufferUtils.longToByteArray(dvrTime, target, offset, 8);
        offset += 8;
        BufferUtils.longToByteArray(packetTimecode, target, offset, 8);
        offset += 8;
        BufferUtils.longToByteArray(reserved, target, offset, 8);
        offset += 8;
        BufferUtils.longToByteArray(utcTimecode, target, offset, 8);
        offset += 8;
        int length = name != null ? name.length() : 0;
        BufferUtils.intToByteArray(length, target, offset, 4);
        offset += 4;
        if (name != null)
        {
            System.arraycopy(name.getBytes(), 0, target, offset, length);
            offset += length;
        }
        return offset;
    }
    
    public int deserialize(byte[] buf, int offset, int length)
    {
        // The version byte is read, but its value does not change how the rest is parsed, and the
        // length argument is replaced by the stored name length.
        int vers = buf[offset++];
        dvrTime = BufferUtils.byteArrayToLong(buf, offset, 8);
        offset += 8;
        packetTimecode = BufferUtils.byteArrayToLong(buf, offset, 8);
        offset += 8;
        reserved = BufferUtils.byteArrayToLong(buf, offset, 8);
        offset += 8;
        utcTimecode = BufferUtils.byteArrayToLong(buf, offset, 8);
        offset += 8;
        length = BufferUtils.byteArrayToInt(buf, offset, 4);
        offset += 4;
        // A zero or negative stored length leaves name at whatever value this object already held.
        if (length > 0)
        {
            byte[] nameBlob = new byte[length];
            System.arraycopy(buf, offset, nameBlob, 0, length);
            name = new String(nameBlob);
        }
        return offset;
    }
    
    @Override
    public String toString()
    {
        return String.format(Base64.endsWith(-67, ""), dvrTime, utcTimecode, packetTimecode);
    }
}
