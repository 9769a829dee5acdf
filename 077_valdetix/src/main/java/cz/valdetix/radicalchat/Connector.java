package cz.valdetix.radicalchat;

/**
 * Marker type with no members.
 */
public interface Connector {
	
}
