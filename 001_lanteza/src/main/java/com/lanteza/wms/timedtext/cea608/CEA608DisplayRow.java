/*
 * Holds one caption row as a fixed array of cells plus a write column. Drawing fills the cell at
 * that column and advances it. Backspace clears the cell before it. hasCharacters tracks whether
 * any cell is filled. Empty cells are null and are skipped when the row is turned into text.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEA608DisplayRow 
{
  public boolean               								hasCharacters		= false;
  public int                            			currentColumn		= 0;
  public CEA608Character[] 									characters 	  = null;
  private int								                		columnCount = 32;
  
  
  public CEA608DisplayRow(int columnCount)
  {
  	this.columnCount = columnCount;
  	currentColumn = 0;
  	clear();
  }
  
  public void clear()
  {
    hasCharacters = false;
    
    // Allocates a fresh array rather than nulling the old cells, and leaves currentColumn where it
    // was.
    this.characters = new CEA608Character[this.columnCount];
  }
  
  public int drawCharacter(Character c)
  {
  	if(!canDraw())
  	{
  		currentColumn = -1;
  		return currentColumn;
  	}
	 	
  	// A column one past the end is pulled back to the last cell. Repeated drawing at the right
  	// edge therefore keeps overwriting column 31 instead of running off the array.
  	if(currentColumn == columnCount)
  		currentColumn--;
 	
  	if(characters[currentColumn] == null)
  	{
  		characters[currentColumn] = new CEA608Character();
  	}
  	characters[currentColumn].drawCharacter(c);
  	hasCharacters = true;
    currentColumn++;
    return currentColumn;
  }

  public int getCurrentColumn() { return currentColumn; }
  public void setCurrentColumn(int column) { this.currentColumn = column; }

  public void moveCursor(int column)
  {
  	// On a row with text, moving right pads with spaces: moving from column 5 to 8 draws three
  	// spaces and leaves currentColumn at 8. In every other case the column is simply set,
  	// including moves to the left and moves on an empty row.
  	if(hasCharacters && column>currentColumn)
  	{
  		for(int i=currentColumn; i<column; i++)
  		{
  			// Padding stops at the last cell, and the clamp below then caps the column at
  			// columnCount-1.
  			if(i < columnCount)
  				drawCharacter(Character.valueOf(' '));
  		}
  	}
  	else
  		currentColumn = column;
  	
  	if(currentColumn >= columnCount)
  		currentColumn = columnCount-1;
  }

  
   private final boolean canDraw()
  {
  	if(characters == null)
			return false;
		
  	if(currentColumn < 0)
		{
			System.out.println(JSON.copyValueOf("", 108 - 106) + currentColumn);
    	return false;
		}
    
    return true;
  }
  
  @Override
  public String toString()
  {
  	String ret = "";
  	for(CEA608Character c : characters)
  	{
  		if(c == null)
  			ret += "";
  		else
  			ret += c.getCharacter();
  	}
  	return ret;
  }
  
  public String getCaption()
  {
  	String ret = "";
  	for(CEA608Character c : characters)
  	{
  		if(c != null)
  			ret += c.getCharacter();
  	}
  	return ret;
  }

 	public CEA608Character getCharacter(int i)
	{
		CEA608Character ret = null;
		try
		{
			ret = characters[i];
		}
		catch(Exception e)
		{
		}
		
		return ret;
	}

 	
  public int drawBackspace()
  {
  	if(currentColumn <= 0)
  	{
  		return currentColumn;
  	}
  	currentColumn--;
  	characters[currentColumn] = null;
  	// All cells are rescanned because the cleared cell may have been the only filled one.
  	hasCharacters = hasAnyCharacter();
  	return currentColumn;
  }
  
  
  private final boolean hasAnyCharacter()
  {
    for (CEA608Character character : characters) 
    {
     if (character != null)
       return true;
    }
    return false;
  }
  
  public boolean hasCharacters() { return hasCharacters; }
}
