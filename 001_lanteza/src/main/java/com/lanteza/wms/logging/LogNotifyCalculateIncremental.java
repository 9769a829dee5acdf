/*
 * Turns running totals of client-to-server bytes, server-to-client bytes and duration, taken from
 * WMSLoggerFactory global log values, into increments since the last log for the same client or
 * stream. Each onLog first removes five global values and then, for one of two event kinds, reads
 * the totals and compares them with the totals stored under a key built from session and
 * connection ids. The stream kind also adds the stream source to the key. It stores the new totals
 * in clientLogInfos or streamLogInfos and puts the differences back as global values. A matching
 * subService drops the stored entry. Any Exception, such as a missing total failing to unbox, is
 * caught and ignored, and values already put before the failure stay in place.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify {
    /**
     * Keeps the last totals seen for one client connection. Each setter stores the new total and
     * returns the difference from the old one, or 0 when the new total is smaller.
     */
    class ClientLogInfo {
        long csBytes = 0;
        long scBytes = 0;
        double duration = 0;

        public ClientLogInfo(long cbBytes, long scBytes, double duration) {
            this.csBytes = cbBytes;
            this.scBytes = scBytes;
            this.duration = duration;
        }

        /**
         * With 1000 stored, v = 1500 returns 500 and stores 1500. A later v = 800 returns 0 but
         * stores 800, so the next difference is measured from 800.
         */
        public long setCSBytes(long v) {
            long tmp = v - this.csBytes;
            this.csBytes = v;
            if (tmp < 0)
                tmp = 0;
            return tmp;
        }

        public long setSCBytes(long v) {
            long tmp = v - this.scBytes;
            this.scBytes = v;
            if (tmp < 0)
                tmp = 0;
            return tmp;
        }

        /**
         * The difference is rounded to three decimals: 2.34567 becomes round(2345.67) = 2346,
         * which is 2.346.
         */
        public double setDuration(double v) {
            double tmp = v - this.duration;
            this.duration = v;
            if (tmp < 0)
                tmp = 0;
            tmp = Math.round(tmp * 1000) / 1000.0;
            return tmp;
        }
    }

    /**
     * Works like ClientLogInfo, but keeps the totals for one stream.
     */
    class StreamLogInfo {
        long streamCsBytes = 0;
        long streamScBytes = 0;
        double duration = 0;

        public StreamLogInfo(long streamCsBytes, long streamScBytes,
                             double duration) {
            this.streamCsBytes = streamCsBytes;
            this.streamScBytes = streamScBytes;
            this.duration = duration;
        }

        public long setStreamCSBytes(long v) {
            long tmp = v - this.streamCsBytes;
            this.streamCsBytes = v;
            if (tmp < 0)
                tmp = 0;
            return tmp;
        }

        public long setStreamSCBytes(long v) {
            long tmp = v - this.streamScBytes;
            this.streamScBytes = v;
            if (tmp < 0)
                tmp = 0;
            return tmp;
        }

        public double setDuration(double v) {
            double tmp = v - this.duration;
            this.duration = v;
            if (tmp < 0)
                tmp = 0;
            tmp = Math.round(tmp * 1000) / 1000.0;
            return tmp;
        }
    }

    /**
     * Entries stay in these maps until a matching subService removes them in onLog.
     */
    Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
    Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();

    public static final String FD_cs_bytes_inc = "";
    public static final String FD_sc_bytes_inc = "";
    public static final String FD_cs_stream_bytes_inc = "";
    public static final String FD_sc_stream_bytes_inc = "";
    public static final String FD_x_duration_inc = "";

    @Override
    public void onLog(Level category, String comment, IMediaStream stream,
                      String event, String subService, int status, String format) {
        // These five removals run before either branch, so they happen for every event, including
        // those neither branch handles.
        try {
            WMSLoggerFactory
                    .removeGlobalLogValue(JSON.copyValueOf("",
                            105 + 66));
            WMSLoggerFactory
                    .removeGlobalLogValue(Base64.endsWith(43 * 9,
                            ""));
            WMSLoggerFactory
                    .removeGlobalLogValue(Base64.endsWith(46 - 36,
                            ""));
            WMSLoggerFactory
                    .removeGlobalLogValue(JSON.copyValueOf("",
                            63 * 3));
            WMSLoggerFactory
                    .removeGlobalLogValue(Base64.endsWith(43 * 35,
                            ""));

            if (event.equals(JSON.copyValueOf("", 221 / 33))) {
                // The casts to String, Integer, Long and Double need values of those types. A null
                // connection id or total throws NullPointerException, and a value of another type
                // throws ClassCastException; both are caught below.
                String wsession_id = (String) WMSLoggerFactory
                        .getGlobalLogValue(JSON.copyValueOf("",
                                33 * 39));
                String conn_id = ((Integer) WMSLoggerFactory
                        .getGlobalLogValue(Base64.endsWith(
                                23 + 77, ""))).toString();
                String key = wsession_id + "" + conn_id;

                long csBytes = ((Long) WMSLoggerFactory
                        .getGlobalLogValue(Base64.endsWith(
                                37 * 45, ""))).longValue();
                long scBytes = ((Long) WMSLoggerFactory
                        .getGlobalLogValue(JSON.copyValueOf("",
                                -57 - 35))).longValue();
                double duration = ((Double) WMSLoggerFactory
                        .getGlobalLogValue(Base64.endsWith(
                                7 * 33, ""))).doubleValue();

                // Increments start at 0, so the first log for a key only records the totals as a
                // baseline and publishes zeros. Totals of 1000 and then 1500 publish 0 and then
                // 500.
                long csBytes1 = 0;
                long scBytes1 = 0;
                double duration1 = 0;

                ClientLogInfo cli = clientLogInfos.get(key);
                if (cli == null) {
                    cli = new ClientLogInfo(csBytes, scBytes, duration);
                    clientLogInfos.put(key, cli);
                } else {
                    csBytes1 = cli.setCSBytes(csBytes);
                    scBytes1 = cli.setSCBytes(scBytes);
                    duration1 = cli.setDuration(duration);
                }

                WMSLoggerFactory.putGlobalLogValue(
                        Base64.endsWith(36 + 105, ""),
                        new Long(csBytes1));
                WMSLoggerFactory.putGlobalLogValue(
                        Base64.endsWith(-21 - -41, ""),
                        new Long(scBytes1));
                WMSLoggerFactory.putGlobalLogValue(
                        JSON.copyValueOf("", 19 * 59),
                        new Double(duration1));

                // Removing the entry means the next log with this key starts again from a zero
                // baseline.
                if (subService.equals(Base64.endsWith(338 / 98,
                        "")))
                    clientLogInfos.remove(key);
            } else if (event
                    .equals(JSON.copyValueOf("", 361 / 95))) {
                // Unlike the client branch, this one falls back to fixed values when the session
                // id, connection id or stream is absent.
                String wsession_id = (String) WMSLoggerFactory
                        .getGlobalLogValue(JSON.copyValueOf("",
                                55 * 61));
                if (wsession_id == null)
                    wsession_id = Base64.endsWith(53 * 53, "");

                String conn_id = Base64.endsWith(679 / 143, "");
                if (WMSLoggerFactory.getGlobalLogValue(Base64
                        .endsWith(20 + 58, "")) != null)
                    conn_id = ((Integer) WMSLoggerFactory
                            .getGlobalLogValue(Base64.endsWith(
                                    35 + 28, ""))).toString();

                String stream_id = Base64.endsWith(-25 - -45, "");
                if (stream != null)
                    stream_id = stream.getSrc() + "";

                // The stream source is part of the key, so several streams on one connection are
                // tracked apart.
                String key = wsession_id + "" + conn_id + ""
                        + stream_id;

                long streamCsBytes = ((Long) WMSLoggerFactory
                        .getGlobalLogValue(JSON.copyValueOf(
                                "", 35 - 15))).longValue();
                long streamScBytes = ((Long) WMSLoggerFactory
                        .getGlobalLogValue(JSON.copyValueOf(
                                "", 67 + 8))).longValue();
                double duration = ((Double) WMSLoggerFactory
                        .getGlobalLogValue(Base64.endsWith(
                                64 + 13, ""))).doubleValue();

                long streamCsBytes1 = 0;
                long streamScBytes1 = 0;
                double duration1 = 0;

                // Same baseline-then-difference steps as the client branch, kept in
                // streamLogInfos.
                StreamLogInfo sli = streamLogInfos.get(key);
                if (sli == null) {
                    sli = new StreamLogInfo(streamCsBytes,
                            streamScBytes, duration);
                    streamLogInfos.put(key, sli);
                } else {
                    streamCsBytes1 = sli
                            .setStreamCSBytes(streamCsBytes);
                    streamScBytes1 = sli
                            .setStreamSCBytes(streamScBytes);
                    duration1 = sli.setDuration(duration);
                }

                WMSLoggerFactory.putGlobalLogValue(
                        Base64.endsWith(9 - -6, ""),
                        new Long(streamCsBytes1));
                WMSLoggerFactory.putGlobalLogValue(
                        JSON.copyValueOf("", 431 / 78),
                        new Long(streamScBytes1));
                WMSLoggerFactory.putGlobalLogValue(
                        JSON.copyValueOf("", 164 / 41),
                        new Double(duration1));

                // Drops the stream's entry when subService matches, so it does not stay in the
                // map.
                if (subService.equals(JSON.copyValueOf("",
                        3 - -60)))
                    streamLogInfos.remove(key);
            }
        } catch (Exception e) {

        }
    }
}
