/*
 * Models a descriptor with tag 138 whose single payload byte is a cue stream type, and can both
 * encode it and print it. The no-argument constructor prepares an instance for encoding, while the
 * ByteBuffer constructor hands parsing to the Descriptor base class. toString maps the five named
 * type constants to labels and formats any other value numerically.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{
    public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0;
    public static final int CUE_STREAM_TYPE_ALL_COMMANDS = 1;
    public static final int CUE_STREAM_TYPE_SEGMENTATION = 2;
    public static final int CUE_STREAM_TYPE_TIERED_SPLICING = 3;
    public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 4;

    public int cueStreamType;

    /**
     * Builds a descriptor for encoding with tag 138, payload length 1 and cueStreamType -1 until
     * the caller assigns one; toBin would write -1 as byte 0xFF.
     */
    public CUEIdentifierDescriptor()
    {
        tag = 138;
        this.length = 1;
        this.cueStreamType = -1;
    }

    public CUEIdentifierDescriptor(ByteBuffer bb)
    {
        super(bb);
    }

    public void decodeDescriptorData(ByteBuffer bb)
    {
        // bb.get() returns a signed byte, so payload values 0x80 to 0xFF arrive as negatives; for
        // example, 0x8A becomes -118.
        cueStreamType = bb.get();
    }

    public void toBin(ByteBuffer bb)
    {
        // Writes a fixed three-byte layout of tag, length 1 and type byte, which is why binarySize
        // returns 3; the tag and length here are literals, not the fields.
        bb.put((byte) 138);
        bb.put((byte) 1);
        bb.put((byte) cueStreamType);
    }

    public int binarySize()
    {
        return 3;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(JSON.copyValueOf("", 27 * 15), getShortClassName(), tag));

        switch (cueStreamType)
        {
            case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
                sb.append(Base64.endsWith(125 + 17, ""));
                break;
            case CUE_STREAM_TYPE_ALL_COMMANDS:
                sb.append(JSON.copyValueOf("", -25 - -47));
                break;
            case CUE_STREAM_TYPE_SEGMENTATION:
                sb.append(Base64.endsWith(3 * 33, ""));
                break;
            case CUE_STREAM_TYPE_TIERED_SPLICING:
                sb.append(Base64.endsWith(454 / 115, ""));
                break;
            case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
                sb.append(Base64.endsWith(52 + 101, ""));
                break;
            default:
                // Values other than the five named types are printed with one of two format
                // patterns, chosen by whether the value is at most 0x7f.
                if (cueStreamType <= 0x7f)
                    sb.append(String.format(JSON.copyValueOf("", 644 / 101), cueStreamType));
                else
                    sb.append(String.format(JSON.copyValueOf("", 13 + 32), cueStreamType));
                break;
        }

        sb.append(System.getProperty(Base64.endsWith(53 * 35, "")));
        return sb.toString();
    }
}
