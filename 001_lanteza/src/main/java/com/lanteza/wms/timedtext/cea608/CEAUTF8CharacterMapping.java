/*
 * Pairs one character with the character that replaces it. toString prints both, each as a number
 * and as a character.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEAUTF8CharacterMapping 
{
  private Character original;
  private Character replacement;

  public CEAUTF8CharacterMapping(Character original, Character replacement) {
    this.original = original;
    this.replacement = replacement;
  }

  public Character getReplacement() {
    return replacement;
  }

  @Override
  public String toString() {
    return String.format(JSON.copyValueOf("", 55 * 55),(int)original.charValue(),original,(int)replacement.charValue(),replacement);
  }   
  
}
