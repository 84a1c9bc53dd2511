/*
 * Declares what an entry must provide: a way to play its chapter, two yes-or-no kind checks
 * (chapter, index), its title and its tafreeg text.
 */
package com.selneria.audiocataloger;

//---------------------------------------------------------------------

public interface SheekhInterface {	
	
	void playChapter(); 
	
	boolean isChapter();
	
	boolean isIndex();
	
	String getTitle();
	
	String getTafreeg();
	
}
//---------------------------------------------------------------------
