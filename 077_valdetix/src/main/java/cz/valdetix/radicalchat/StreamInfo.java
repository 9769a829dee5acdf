/*
 * Wraps a Stream that starts with a newly generated UID, and turns it into and back from a
 * one-line text record: "Stream", "UID=" plus the UID, then the informations, joined by
 * Const.SEPARATOR and ended by Const.NEWLINE.
 */
package cz.valdetix.radicalchat;

import cz.valdetix.radicalchatservice.Stream;

public class StreamInfo {

    public Stream stream;

    public StreamInfo() {
        stream = new Stream();
        stream.setUID(Const.LIVESTREAMING + "_" + Const.generateUID());
        stream.setInformations("");
    }

    public void deserializeFromString(String value) {
        String[] arr = value.split(Const.NEWLINE);
        String[] probe = null;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].indexOf("Stream" + Const.SEPARATOR) == 0) {
                // The limit of 3 keeps any separators inside the informations text in the last
                // part, so it survives the round trip.
                probe = arr[i].split(Const.SEPARATOR, 3);
                break;
            }
        }

        if (probe != null && probe.length == 3) {
            // skip the "UID=" prefix
            stream.setUID(probe[1].substring(4));
            stream.setInformations(probe[2]);
        } else {
            // If no line matches, the stream keeps its earlier UID and informations.
            Logger.warn("Error in StreamInfo, deserializeFromString.value does not contain two items.");
        }
    }

    public String serializeToString() {
        return "Stream" + Const.SEPARATOR + "UID=" + stream.getUID() + Const.SEPARATOR + stream.getInformations() + Const.NEWLINE;
    }
}
