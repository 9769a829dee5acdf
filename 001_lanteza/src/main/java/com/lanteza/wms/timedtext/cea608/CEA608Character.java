package com.lanteza.wms.timedtext.cea608;

/**
 * One cell of a CEA-608 caption row: the character drawn there (a space when empty).
 */
public class CEA608Character
{
	private Character character = Character.valueOf(' ');

	public CEA608Character()
	{
	}

	public void drawCharacter(Character character)
	{
		// A null character leaves the cell blank, so getCharacter never returns null.
		this.character = (character == null) ? Character.valueOf(' ') : character;
	}

	public Character getCharacter()
	{
		return character;
	}

	public void clear()
	{
		character = Character.valueOf(' ');
	}
}
