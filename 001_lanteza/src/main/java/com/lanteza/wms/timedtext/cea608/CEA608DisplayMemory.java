/*
 * Keeps a 16-row by 32-column grid of caption cells for one field, with a cursor (currentRow,
 * currentColumn). Cursor moves, carriage returns, tabs, drawn characters and backspaces all update
 * that cursor. Each row object is created only when the cursor first lands on it. Characters are
 * drawn through the row, and the row hands back the advanced column. Each draw or backspace widens
 * the min/max row and column watermarks. Problems are reported to the owning single-field
 * converter as parse warnings or errors instead of being thrown. getCaption joins the rows that
 * hold text into one string.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CEA608DisplayMemory
{
	public int								currentRow			= 0;
	private int								currentColumn		= 0;
	private short							field				= 0;
	/**
	 * An entry stays null until a character is drawn on that row or the cursor is moved onto it.
	 */
	public CEA608DisplayRow[] 				rows 					= null;

	private int								rowCount				= 16;
	private int								columnCount;

	/**
	 * A value of -1 means nothing has been recorded yet, and updateBounds treats it as unset
	 * rather than as a real minimum.
	 */
	private int 								minRow				= -1;
	private int								maxRow				= -1;
	private int								minColumn			= -1;
	private int								maxColumn			= -1;
	
	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter = null;

	public CEA608DisplayMemory(short field, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter)
	{
		this.field = field;
		this.converter = converter;

		this.rowCount = 16;
		this.columnCount = 32;
		
		rows = new CEA608DisplayRow[rowCount];
		
		// Every row entry is still null at this point, so this call only resets the row
		// watermarks.
		clearDisplay();
	}
	
	public void clearDisplay()
	{
		clearRows();
		
		// reset watermarks
		minRow = -1;
		maxRow = -1;
	}
	
	
	// clear any partially buffered row data
	private final void clearRows()
	{
		if(rows != null)
		{
			for(int i=0; i<rows.length; i++)
			{
				clearRow(i);
			}
		}		
	}
	
	
	public void clearRow(int row)
	{
		// A null row was never drawn on, so there is nothing to clear. An existing row keeps its
		// object but drops its cells.
		if(rows[row] != null)
			rows[row].clear();
	}

	public void drawCharacter(Character c)
	{
		if(rows == null)
		{
			logParseError(String.format(Base64.endsWith(61 * 37, ""),(short)c.charValue(),c,Base64.endsWith(272 / 63, "")));
			return;
		}
		
		if(currentRow < 0)
		{
			logParseError(String.format(Base64.endsWith(-49 - -39, ""),(short)c.charValue(),c,JSON.copyValueOf("", 935 / 186),currentRow));
			return;
		}
		if(currentColumn < 0)
		{
			logParseError(String.format(Base64.endsWith(7 * 55, ""),(short)c.charValue(),c,JSON.copyValueOf("", 47 * 27),currentColumn));
    	    	return;
		}
		// Writing past the last column only produces a warning. The row pulls a column equal to
		// columnCount back to the last cell, so the character overwrites column 31.
		if(currentColumn >= columnCount)
		{
			logParseWarning(String.format(JSON.copyValueOf("", -35 - 11),(short)c.charValue(),""+c,Base64.endsWith(26 + 52, ""),currentColumn));
		}
		// An out-of-range row is clamped to the bottom row (15), so drawing carries on there
		// instead of failing.
		if(currentRow >= rowCount)
		{
			logParseWarning(String.format(JSON.copyValueOf("", -45 - -58),(short)c.charValue(),c,Base64.endsWith(61 - 16, "")));
			currentRow = rowCount-1;
		}
		

		if(rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		
		rows[currentRow].drawCharacter(c);
		// The column comes back from the row: past the drawn cell on success, or -1 if the row
		// refused to draw.
		currentColumn = rows[currentRow].getCurrentColumn();
		updateBounds();
	}
	
	/**
	 * Runs after each draw or backspace so the watermarks span every cursor position reached. For
	 * example, drawing on row 14 and then row 3 leaves minRow 3 and maxRow 14. The column recorded
	 * is the one after advancing, so one character drawn at column 0 records 1.
	 */
	private final void updateBounds()
	{
			if(minRow == -1)
				minRow = currentRow;
			else
				minRow = Math.min(minRow, currentRow);
			if(maxRow == -1)
				maxRow = currentRow;
			else
				maxRow = Math.max(maxRow, currentRow);

			if(minColumn == -1)
				minColumn = currentColumn;
			else
				minColumn = Math.min(minColumn, currentColumn);
			if(maxColumn == -1)
				maxColumn = currentColumn;
			else
				maxColumn = Math.max(maxColumn, currentColumn);
	}

	public void handlePreambleControl(PreambleAddressCode preambleAddressCode)
	{		
		moveCursor(preambleAddressCode.row, preambleAddressCode.column);
	}
	
	
	public void moveCursor(int row, int column)
	{
		if(rows == null)
		{
			logParseError(JSON.copyValueOf("", -1 - 33));
	    	return;
		}
		if(row < 0)
		{
			logParseError(JSON.copyValueOf("", -2 - 7) + row);
	    	return;
		}
		if(column < 0)
		{
			logParseError(Base64.endsWith(-16 - 34, "") + column);
	    	return;
		}

		currentRow = row;
		currentColumn = column;
		// Moving onto an empty row creates it so the row can hold the column. The row pads with
		// spaces only when it already has text and the new column lies to the right.
		if(rows[currentRow] == null)
		{
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		}
		rows[currentRow].moveCursor(currentColumn);		
	}
	

  public void doCR()
  {
		if(rows == null)
		{
			logParseError(JSON.copyValueOf("", 63 * 51));
    	return;
		}
		
		// Clamps the row the same way drawCharacter does, then returns to column 0 of that same
		// row; the cursor does not advance to another row here.
		if(currentRow >= rowCount)
		{
			logParseWarning(JSON.copyValueOf("", 39 - -20));
			currentRow = rowCount-1;
		}
    
		moveCursor(currentRow, 0);
  }
  

	public void handleBackgroundControl(int colorCode)
	{
	}
		
	public void handleForegroundControl(long startOffset, boolean underline, boolean italic)
	{
	}

	public void handleTab(int count)
	{
		// Goes through moveCursor. On a row with text, the skipped cells are filled with spaces,
		// and the column is clamped to 31 by the row.
		moveCursor(currentRow, currentColumn + count);
	}

	public String getCaption()
	{
		String ret = null;
		// Returns null, not an empty string, when no row has text. Rows are joined top to bottom
		// with "\n", and null cells inside a row are dropped.
		for(int i=0; i<rows.length; i++)
		{
			if(rows[i]!=null && rows[i].hasCharacters)
			{
				ret = (ret==null ? "" : ret + "\n") + rows[i].getCaption();
			}
		}
		return ret;
	}
	
	
	public void drawBackspace()
  {
		if(rows == null)
		{
			logParseError(Base64.endsWith(-51 + 104, ""));
    	return;
		}
		if(currentRow < 0)
		{
			logParseError(Base64.endsWith(43 * 29, "") + currentRow);
    	return;
		}
		if(currentColumn < 0)
		{
			logParseError(Base64.endsWith(-1 - -16, "") + currentColumn);
    	return;
		}

		if(rows[currentRow] == null)
			return;
		
		// The row clears the cell left of the cursor and returns the new column. At column 0,
		// nothing changes.
		currentColumn = rows[currentRow].drawBackspace();
		updateBounds();
  }
	
	public CEA608Character getCurrentCharacter()
	{
		CEA608Character ret = null;
		
		try
		{
			// The row may be null or the column out of range. Any resulting exception is swallowed
			// and null is returned.
			ret = rows[currentRow].getCharacter(currentColumn);
		}
		catch(Exception e)
		{
		}
		return ret;
	}
	
	  
  public int getMinRow() { return minRow; }
  public int getMaxRow() { return maxRow; }
  public int getMinColumn() { return minColumn; }
  public int getMaxColumn() { return maxColumn; }

  public void logParseWarning(String msg)
  {
  	converter.notifyParserWarning(msg);
  }
  
  public void logParseError(String msg)
  {
  	converter.notifyParserError(msg);
  }


	@Override
	public String toString()
	{
		String str = String.format(JSON.copyValueOf("", 13 * 3),currentRow, currentColumn);
		for(int i=0; i<rows.length; i++)
		{
			if(rows[i]!=null && rows[i].hasCharacters)
				str += String.format(Base64.endsWith(799 / 142, ""),i,rows[i]);
		}
		return str;
	}
	
	public boolean hasCharacters()
	{
		// A cursor of -1 can come from a row that refused to draw. Otherwise this is true only if
		// some row has its hasCharacters flag set.
		if(currentColumn == -1 || currentRow == -1)
			return false;
		
		if(rows==null)
			return false;
					
		for(int i=0; i<rowCount; i++)
		{
			if(rows[i]!=null && rows[i].hasCharacters())
				return true;
		}
		
		return false;
	}	
	
}
