package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings for converting text to CEA-608 captions: replacements for characters the
 * CEA-608 character set does not have (loaded from the vhost's settings).
 */
public class CEACaptionConversionContext
{
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();

	/**
	 * Returns the map itself, not a copy; adding to it changes what mapCharacter gives.
	 */
	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}

	/**
	 * The character to use for the given one: its configured replacement, or itself.
	 */
	public Character mapCharacter(Character character)
	{
		if (character == null)
			return null;
		CEAUTF8CharacterMapping mapping = characterMapping.get(character);
		// Without a replacement the character is used as it is.
		if (mapping == null || mapping.getReplacement() == null)
			return character;
		return mapping.getReplacement();
	}
}
